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
 * ストリームタイプ設定ダイアログ
 */
public class StreamTypePreferenceFragment extends BaseSoundPreferenceFragment {

    /**
     * 選択されているストリームタイプ設定値でサンプルを再生
     */
    @Override
    protected void onExtraButtonClick() {
        final Context context = this.getContext();
        // The selected setting value is converted with AppPrefs.toAudioUsage before use. The
        // saved notice sound and reading mode are kept, so only the stream type differs in the
        // sample.
        final int usage = AppPrefs.toAudioUsage(this.getSelectedIntValue(R.array.pref_clock_stream_type_values));

        this.playSample(usage,
                AppPrefs.getNoticeSoundResId(context),
                AppPrefs.getClockReadingMode(context));
    }

    /**
     * ダイアログを表示するストリームタイプ設定Preference
     */
    public static class StreamTypePreference extends SingleChoiceDialog.Builder {

        /**
         * コンストラクタ
         *
         * @param fragment    親のフラグメント
         * @param requestCode ダイアログ用のリクエストコード
         */
        public StreamTypePreference(Fragment fragment, int requestCode) {
            super(fragment, requestCode);

            // The labels must match pref_clock_stream_type_values index by index, because the
            // sample looks up the selected index in that array.
            final Resources res = fragment.getContext().getResources();
            this.setTitle(res.getString(R.string.pref_title_clock_stream_type))
                    .setItems(res.getStringArray(R.array.pref_clock_stream_type_labels))
                    .setExtraButtonText(res.getString(R.string.pref_notice_sound_test));
        }

        /**
         * 設定値に対応する項目を選択状態にする
         *
         * @param value 設定値
         * @return このBuilder
         */
        public StreamTypePreference setSelectedValue(int value) {
            this.setSelectedIndex(SingleValuePreferenceView.indexOf(getContext().getResources().getIntArray(R.array.pref_clock_stream_type_values), value));
            return this;
        }

        /**
         * ストリームタイプ設定用のSCAndPlayDialogを作成する
         *
         * @return ストリームタイプ設定用のSCAndPlayDialog
         */
        @Override
        protected BaseDialogFragment createDialog() {
            return new StreamTypePreferenceFragment();
        }
    }
}
