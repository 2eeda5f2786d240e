/*
 * Shows a dialog with one time picker, or two for the start and end of a period, and returns the
 * chosen times as "HH:mm" strings. The Builder turns TimeValue objects into a string array and
 * stores it in the fragment arguments along with a 24-hour flag. onCreateDialog reads those
 * arguments, fills the pickers field and sets each picker. createResultData later reads the same
 * pickers back, so it relies on onCreateDialog having run first.
 */
package net.seldatro.android.preference.controller;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import net.seldatro.android.device.TimePickerUtils;
import net.seldatro.android.dialog.BaseDialogFragment;
import net.seldatro.android.preference.model.TimeValue;
import net.seldatro.android.res.R;

/**
 * 時刻を一つ、または時間帯の開始と終了の二つを選ぶダイアログです。
 * 結果の "times" に選ばれた時刻を TimeValue の文字列形式で返します。
 */
public class TimeInputDialog extends BaseDialogFragment {
    /** 引数のキー: 最初に表示する時刻 */
    private static final String ARG_TIMES = "times";
    /** 引数のキー: 24時間制 */
    private static final String ARG_IS_24_HOUR = "is24Hour";
    /** 結果のキー: 選ばれた時刻 */
    static final String EXTRA_TIMES = "times";

    /**
     * 時刻の選択欄
     */
    private TimePicker[] pickers;

    /**
     * TimeInputDialog の構築支援クラス
     */
    public static class Builder extends BaseBuilder {
        /**
         * Times as TimeValue strings such as "07:05", start first; one entry means a single time,
         * two mean a period.
         */
        private String[] times;

        private boolean is24Hour;

        /**
         * 結果をフラグメントに返すコンストラクタ
         */
        public Builder(Fragment fragment, int requestCode) {
            super(fragment, requestCode);
        }

        /**
         * Overridden only to narrow the return type to Builder, so setTitle can sit anywhere in a
         * chain of this class's setters.
         */
        @Override
        public Builder setTitle(String value) {
            super.setTitle(value);
            return this;
        }

        /** 最初に表示する時刻を指定します。二つ指定すると時間帯の開始と終了になります。 */
        public Builder setTimes(TimeValue... values) {
            // Stored as strings so they fit in the arguments Bundle; onCreateDialog reads each one
            // back with TimeValue.parse.
            times = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                times[i] = values[i].toString();
            }
            return this;
        }

        /** 24時間制で表示するか指定します。 */
        public Builder setIs24HourView(boolean value) {
            is24Hour = value;
            return this;
        }

        @Override
        protected BaseDialogFragment createDialog() {
            return new TimeInputDialog();
        }

        @Override
        protected Bundle createArguments() {
            Bundle arguments = super.createArguments();
            arguments.putStringArray(ARG_TIMES, times);
            arguments.putBoolean(ARG_IS_24_HOUR, is24Hour);
            return arguments;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        String[] times = arguments.getStringArray(ARG_TIMES);
        AlertDialog.Builder builder = createBuilder();
        View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.preference_time_dialog, null);
        TimePicker start = view.findViewById(R.id.preference_time_start);
        TimePicker end = view.findViewById(R.id.preference_time_end);
        // Exactly one time hides the end picker and the separator; any other count keeps both
        // pickers and uses the first two times.
        if (times.length == 1) {
            end.setVisibility(View.GONE);
            view.findViewById(R.id.preference_time_separator).setVisibility(View.GONE);
            pickers = new TimePicker[]{start};
        } else {
            pickers = new TimePicker[]{start, end};
        }
        // A restored dialog gets the chosen times back from the pickers' saved view state.
        for (int i = 0; i < pickers.length; i++) {
            TimeValue time = TimeValue.parse(times[i]);
            pickers[i].setIs24HourView(arguments.getBoolean(ARG_IS_24_HOUR));
            TimePickerUtils.setTime(pickers[i], time.getHour(), time.getMinute());
        }
        return builder.setView(view).create();
    }

    /**
     * 選ばれた時刻を "times" に入れます。
     */
    @Override
    protected Intent createResultData() {
        Intent data = super.createResultData();
        // One string per picker, in picker order, so a period comes back as start then end, e.g.
        // {"22:00", "06:30"}.
        String[] times = new String[pickers.length];
        for (int i = 0; i < pickers.length; i++) {
            TimeValue time = new TimeValue();
            time.setHour(TimePickerUtils.getHour(pickers[i]));
            time.setMinute(TimePickerUtils.getMinute(pickers[i]));
            // toString pads to two digits, so 7:05 becomes "07:05", a form TimeValue.parse
            // accepts.
            times[i] = time.toString();
        }
        data.putExtra(EXTRA_TIMES, times);
        return data;
    }
}
