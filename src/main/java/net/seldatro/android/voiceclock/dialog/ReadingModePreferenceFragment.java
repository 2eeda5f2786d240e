/*
 * Provides the dialog that picks how the time is read aloud, with a test button that plays the
 * current time using the highlighted mode. It also provides the builder that opens the dialog. The
 * builder sets the title, the labels and the test-button text, and preselects the index of the
 * stored integer value. The item index maps back to a mode through the values array.
 */
package net.seldatro.android.voiceclock.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;

import net.seldatro.android.dialog.BaseDialogFragment;
import net.seldatro.android.dialog.SingleChoiceDialog;
import net.seldatro.android.preference.view.SingleValuePreferenceView;
import net.seldatro.android.res.R;
import net.seldatro.android.voiceclock.common.prefs.AppPrefs;

/**
 * 読み上げ形式設定ダイアログ
 */
public class ReadingModePreferenceFragment extends BaseSoundPreferenceFragment {

    /**
     * 選択されている読み上げ形式設定値でサンプルを再生
     */
    @Override
    protected void onExtraButtonClick() {
        final Context context = this.getContext();
        // If the selected index is outside pref_clock_reading_mode_values, getSelectedIntValue
        // returns the array's first value, or 0 when the array is empty.
        final int readingMode = this.getSelectedIntValue(R.array.pref_clock_reading_mode_values);

        // Audio usage and notice sound come from saved settings. Only the reading mode differs
        // between samples.
        this.playSample(AppPrefs.getAudioUsage(context),
                AppPrefs.getNoticeSoundResId(context),
                readingMode);
    }

    /**
     * ダイアログを表示する読み上げ設定Preference
     */
    public static class ReadingModePreference extends SingleChoiceDialog.Builder {

        /**
         * コンストラクタ
         *
         * @param fragment    親のフラグメント
         * @param requestCode ダイアログ用のリクエストコード
         */
        public ReadingModePreference(Fragment fragment, int requestCode) {
            // The labels and pref_clock_reading_mode_values are matched by index, so their entries
            // must stay in the same order.
            super(fragment, requestCode);

            final Resources res = fragment.getContext().getResources();
            this.setTitle(res.getString(R.string.pref_title_clock_reading_mode))
                    .setItems(res.getStringArray(R.array.pref_clock_reading_mode_labels))
                    .setExtraButtonText(res.getString(R.string.pref_notice_sound_test));
        }

        /**
         * 設定値に対応する項目を選択状態にする
         *
         * @param value 設定値
         * @return このBuilder
         */
        public ReadingModePreference setSelectedValue(int value) {
            // The stored integer is turned into a list position by searching the values array.
            // That position then drives both the highlighted item and the sample.
            this.setSelectedIndex(SingleValuePreferenceView.indexOf(getContext().getResources().getIntArray(R.array.pref_clock_reading_mode_values), value));
            return this;
        }

        /**
         * 読み上げ設定用のSCAndPlayDialogを作成する
         *
         * @return 読み上げ設定用のSCAndPlayDialog
         */
        @Override
        protected BaseDialogFragment createDialog() {
            // Each dialog that the builder shows is a new ReadingModePreferenceFragment.
            return new ReadingModePreferenceFragment();
        }
    }
}
