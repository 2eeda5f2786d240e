/*
 * Provides the dialog that picks the notice sound type, with a test button that plays the current
 * time after the chosen notice sound. It also provides the builder that opens the dialog. The
 * builder fills in the title, the item labels and the button text, and preselects the stored
 * value. The dialog turns the chosen item back into a value through the matching values array.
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
 * 通知音タイプ設定ダイアログ
 */
public class NoticeSoundTypePreferenceFragment extends BaseSoundPreferenceFragment {

    /**
     * 選択された通知音タイプ設定値でサンプルを再生
     */
    @Override
    protected void onExtraButtonClick() {
        // The selection is read from the dialog only when the button is pressed. The sample
        // therefore reflects the highlighted item even if it has not been confirmed yet.
        final Context context = this.getContext();
        // The selected value is a string key, and getNoticeSoundResourceId turns it into the
        // sound resource id. Stream type and reading mode come from saved settings.
        final String noticeSoundType = this.getSelectedStringValue(R.array.pref_notice_sound_type_values);

        this.playSample(AppPrefs.getAudioUsage(context),
                AppPrefs.getNoticeSoundResourceId(noticeSoundType),
                AppPrefs.getClockReadingMode(context));
    }

    /**
     * ダイアログを表示する通知音タイプ設定Preference
     */
    public static class NoticeSoundTypePreference extends SingleChoiceDialog.Builder {

        /**
         * コンストラクタ
         *
         * @param fragment    親のフラグメント
         * @param requestCode ダイアログ用のリクエストコード
         */
        public NoticeSoundTypePreference(Fragment fragment, int requestCode) {
            // The labels passed to setItems and the values array used in setSelectedValue and
            // onExtraButtonClick are matched by index. Both arrays must list the entries in the
            // same order.
            super(fragment, requestCode);

            final Resources res = fragment.getContext().getResources();
            this.setTitle(res.getString(R.string.pref_title_notice_sound_type))
                    .setItems(res.getStringArray(R.array.pref_notice_sound_type_labels))
                    .setExtraButtonText(res.getString(R.string.pref_notice_sound_test));
        }

        /**
         * 設定値に対応する項目を選択状態にする
         *
         * @param value 設定値
         * @return このBuilder
         */
        public NoticeSoundTypePreference setSelectedValue(String value) {
            // indexOf looks the stored string up in the values array. If the resulting index is
            // outside that array, getSelectedStringValue later falls back to the first entry when
            // the sample plays.
            this.setSelectedIndex(SingleValuePreferenceView.indexOf(getContext().getResources().getStringArray(R.array.pref_notice_sound_type_values), value));
            return this;
        }

        /**
         * サウンドタイプ設定用のSCAndPlayDialogを作成する
         *
         * @return サウンドタイプ設定用のSCAndPlayDialog
         */
        @Override
        protected BaseDialogFragment createDialog() {
            // The builder creates the dialog through this factory, so the test button always runs
            // this class's onExtraButtonClick.
            return new NoticeSoundTypePreferenceFragment();
        }
    }
}
