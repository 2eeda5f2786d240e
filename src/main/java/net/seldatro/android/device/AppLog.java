/*
 * Static front for android.util.Log with one method per level. Each level has three forms: message
 * only, throwable only, and both. Helpers turn epoch milliseconds or a Calendar into a
 * fixed-format time string for log text. All output goes straight to the platform log under the
 * caller's tag.
 */
package net.seldatro.android.device;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * アプリのログ出力を行います。
 */
public final class AppLog {

    /** VERBOSEレベルでログを出力します。 */
    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    /** VERBOSEレベルで例外を出力します。 */
    public static void verbose(String tag, Throwable throwable) {
        // An empty message is passed so that only the throwable and its stack trace make up the
        // entry.
        Log.v(tag, "", throwable);
    }

    /** VERBOSEレベルでログと例外を出力します。 */
    public static void verbose(String tag, String message, Throwable throwable) {
        Log.v(tag, message, throwable);
    }

    /** DEBUGレベルでログを出力します。 */
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    /** DEBUGレベルで例外を出力します。 */
    public static void debug(String tag, Throwable throwable) {
        Log.d(tag, "", throwable);
    }

    /** DEBUGレベルでログと例外を出力します。 */
    public static void debug(String tag, String message, Throwable throwable) {
        Log.d(tag, message, throwable);
    }

    /** INFOレベルでログを出力します。 */
    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    /** INFOレベルで例外を出力します。 */
    public static void info(String tag, Throwable throwable) {
        Log.i(tag, "", throwable);
    }

    /** INFOレベルでログと例外を出力します。 */
    public static void info(String tag, String message, Throwable throwable) {
        Log.i(tag, message, throwable);
    }

    /** WARNレベルでログを出力します。 */
    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    /** WARNレベルで例外を出力します。 */
    public static void warn(String tag, Throwable throwable) {
        // Unlike the other throwable-only methods, WARN uses the framework's own overload that
        // takes just a throwable, so no empty message is passed.
        Log.w(tag, throwable);
    }

    /** WARNレベルでログと例外を出力します。 */
    public static void warn(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    /** ERRORレベルでログを出力します。 */
    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    /** ERRORレベルで例外を出力します。 */
    public static void error(String tag, Throwable throwable) {
        Log.e(tag, "", throwable);
    }

    /** ERRORレベルでログと例外を出力します。 */
    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    /** エポックミリ秒の時刻をログ用の文字列にします。 */
    public static String formatTime(long millis) {
        // SimpleDateFormat is not thread-safe, so each call makes its own.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(millis));
    }

    /** Calendarの時刻をログ用の文字列にします。 */
    public static String formatTime(Calendar calendar) {
        // Only the calendar's instant is used, so the text is in the default time zone of
        // SimpleDateFormat, not in the Calendar's own zone.
        return formatTime(calendar.getTimeInMillis());
    }
}
