/*
 * Holds a start and an end TimeValue, parses and prints them as "HH:mm-HH:mm", and tests whether a
 * clock time falls inside the period, including a period that runs past midnight.
 */
package net.seldatro.android.preference.model;

/**
 * 開始時刻と終了時刻からなる時間帯を保持します。文字列形式は "HH:mm-HH:mm" です。
 */
public class TimePeriod {
    /**
     * 開始時刻
     */
    private final TimeValue start;
    /**
     * 終了時刻
     */
    private final TimeValue end;

    /**
     * コンストラクタ
     *
     * @param start 開始時刻
     * @param end   終了時刻
     */
    public TimePeriod(TimeValue start, TimeValue end) {
        this.start = start;
        this.end = end;
    }

    /**
     * 開始時刻を取得します。
     */
    public TimeValue getStart() {
        return start;
    }

    /**
     * 終了時刻を取得します。
     */
    public TimeValue getEnd() {
        return end;
    }

    /**
     * 時・分が時間帯 [開始, 終了) に含まれるか判定します。開始が終了より後なら日付をまたぐ時間帯です。
     * 開始と終了が同じ場合は空の時間帯です。
     */
    public boolean contains(int hour, int minute) {
        // All three values become minutes since midnight, 0 to 1439, so 22:30 is 1350.
        int t = hour * 60 + minute;
        int s = start.getHour() * 60 + start.getMinute();
        int e = end.getHour() * 60 + end.getMinute();
        // In the same-day case the end is excluded: 09:00-17:00 contains 16:59 but not 17:00, and
        // a start equal to the end matches nothing. For 22:00-06:00, s=1320 and e=360, so 23:30
        // (1410) and 05:59 (359) match but 06:00 (360) does not.
        if (s <= e) {
            return s <= t && t < e;
        }
        // Past midnight: from start to 24:00, then from 0:00 to end.
        return t >= s || t < e;
    }

    /**
     * "H:m-H:m" 形式の文字列から時間帯を生成します。
     *
     * @param text 時間帯の文字列
     * @return 時間帯
     * @throws IllegalArgumentException 時間帯として読めない場合 (null を含む)
     */
    public static TimePeriod parse(String text) {
        if (text == null) {
            throw new IllegalArgumentException("period is null");
        }
        // A single time such as "07:05" splits into one part and is rejected. split drops trailing
        // empty strings, so "07:05-" fails the same way.
        String[] parts = text.split("-");
        if (parts.length != 2) {
            throw new IllegalArgumentException("bad period: " + text);
        }
        return new TimePeriod(TimeValue.parse(parts[0]), TimeValue.parse(parts[1]));
    }

    /**
     * 保存用の "HH:mm-HH:mm" 形式の文字列を返します。
     */
    @Override
    public String toString() {
        return start + "-" + end;
    }
}
