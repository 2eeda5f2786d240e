/*
 * Holds an hour and a minute, with new TimeValue() meaning 00:00, and converts between that value
 * and the "HH:mm" string stored in preferences. parse checks the range; the setters store whatever
 * they are given.
 */
package net.seldatro.android.preference.model;

/**
 * 時刻（時・分）の値を保持します。文字列形式は "HH:mm" です。
 */
public class TimeValue {
    /**
     * 時 (0-23)
     */
    private int hour;
    /**
     * 分 (0-59)
     */
    private int minute;

    /**
     * 時を取得します。
     */
    public int getHour() {
        return hour;
    }

    /**
     * 時を設定します。
     */
    public void setHour(int hour) {
        this.hour = hour;
    }

    /**
     * 分を取得します。
     */
    public int getMinute() {
        return minute;
    }

    /**
     * 分を設定します。
     */
    public void setMinute(int minute) {
        this.minute = minute;
    }

    /**
     * "H:m" 形式の文字列から時刻を生成します。
     *
     * @param text 時刻の文字列
     * @return 時刻
     * @throws IllegalArgumentException 時刻として読めない場合 (null を含む)
     */
    public static TimeValue parse(String text) {
        if (text == null) {
            throw new IllegalArgumentException("time is null");
        }
        // Surrounding spaces and single-digit parts are accepted, so " 7:5 " reads as 7 and 5. "7"
        // or "7:05:00" fail the two-part check.
        String[] parts = text.trim().split(":");
        if (parts.length != 2) {
            throw new IllegalArgumentException("bad time: " + text);
        }
        // NumberFormatException is an IllegalArgumentException too.
        int h = Integer.parseInt(parts[0].trim());
        int m = Integer.parseInt(parts[1].trim());
        if (h < 0 || h > 23 || m < 0 || m > 59) {
            throw new IllegalArgumentException("time out of range: " + text);
        }
        TimeValue time = new TimeValue();
        time.hour = h;
        time.minute = m;
        return time;
    }

    /**
     * 保存用の "HH:mm" 形式の文字列を返します。
     */
    @Override
    public String toString() {
        // Locale.US keeps the digits ASCII whatever the device locale is, so parse can always read
        // the stored text back.
        return String.format(java.util.Locale.US, "%02d:%02d", hour, minute);
    }
}
