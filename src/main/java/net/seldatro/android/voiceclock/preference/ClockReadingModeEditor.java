/*
 * Edits the clock reading-mode integer preference. setupState fills the base editor's state with
 * the preference key and the allowed integer values from resources. showDialog opens a
 * reading-mode picker preselected with the view's current value. The state must be set up before
 * showDialog, which passes state.key as the dialog tag.
 */
package net.seldatro.android.voiceclock.preference;

import android.content.SharedPreferences;
import android.content.res.Resources;

import net.seldatro.android.preference.view.IntListPreferenceView;
import net.seldatro.android.res.R;
import net.seldatro.android.voiceclock.dialog.ReadingModePreferenceFragment;

/**
 * 時計の読み上げモード設定を編集する
 */
public class ClockReadingModeEditor extends net.seldatro.android.preference.controller.IntListPreferenceEditor {
    /**
     * コンストラクタ
     *
     * @param fragment    フラグメント。getContext() で操作対象の Context を取得
     * @param preferences プリファレンス
     * @param requestCode プリファレンス更新の起動元識別用リクエストコード
     */
    public ClockReadingModeEditor(android.support.v4.app.Fragment fragment, SharedPreferences preferences, int requestCode) {
        super(fragment, preferences, requestCode);
    }

    @Override
    protected void setupState(net.seldatro.android.preference.view.ValuePreferenceView view) {
        Resources res = this.fragment.getContext().getResources();

        this.state = new State();
        this.state.key = res.getString(R.string.pref_key_clock_reading_mode);
        ((State) this.state).values = res.getIntArray(R.array.pref_clock_reading_mode_values);
    }

    @Override
    protected void showDialog(net.seldatro.android.preference.view.ValuePreferenceView view) {
        // The request code from getRequestCode lets the dialog's result be matched back to this
        // editor.
        new ReadingModePreferenceFragment.ReadingModePreference(this.fragment, getRequestCode())
                .setSelectedValue(((IntListPreferenceView) view).getValue(this.preferences))
                .setTag(this.state.key)
                .show();
    }
}
