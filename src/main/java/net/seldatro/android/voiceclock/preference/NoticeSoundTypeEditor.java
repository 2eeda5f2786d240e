/*
 * Edits the notice-sound type string preference and keeps the separate notice-sound on/off flag in
 * step with it. setupState stores the key and the allowed string values from resources. showDialog
 * opens the sound-type picker preselected with the view's value. onActivityResult lets the base
 * editor handle the result before updating the flag.
 */
package net.seldatro.android.voiceclock.preference;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import net.seldatro.android.preference.view.StringListPreferenceView;
import net.seldatro.android.res.R;
import net.seldatro.android.voiceclock.common.prefs.AppPrefs;
import net.seldatro.android.voiceclock.dialog.NoticeSoundTypePreferenceFragment;

/**
 * 通知音の種別設定を編集する
 */
public class NoticeSoundTypeEditor extends net.seldatro.android.preference.controller.StringListEditor {
    /**
     * コンストラクタ
     *
     * @param fragment    フラグメント。getContext() で操作対象の Context を取得
     * @param preferences プリファレンス
     * @param requestCode プリファレンス更新の起動元識別用リクエストコード
     */
    public NoticeSoundTypeEditor(android.support.v4.app.Fragment fragment, SharedPreferences preferences, int requestCode) {
        super(fragment, preferences, requestCode);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean result = super.onActivityResult(requestCode, resultCode, data);
        // The flag is recomputed from the stored type whenever the base editor returns true. An
        // empty type turns the notice sound off and any non-empty type turns it on.
        if (result) {
            Context context = this.fragment.getContext();
            // 通知音の種別が空でなければ通知音を有効にする
            AppPrefs.setNoticeSound(context, AppPrefs.getNoticeSoundType(context).length() > 0);
        }
        return result;
    }

    @Override
    protected void setupState(net.seldatro.android.preference.view.ValuePreferenceView view) {
        Resources res = this.fragment.getContext().getResources();

        this.state = new State();
        this.state.key = res.getString(R.string.pref_key_notice_sound_type);
        // 列挙値のリソースを取得
        ((State) this.state).values = res.getStringArray(R.array.pref_notice_sound_type_values);
    }

    @Override
    protected void showDialog(net.seldatro.android.preference.view.ValuePreferenceView view) {
        // The picker starts on the value the view currently reads from the preferences, and the
        // key is passed as the dialog tag.
        new NoticeSoundTypePreferenceFragment.NoticeSoundTypePreference(this.fragment, getRequestCode())
                .setSelectedValue(((StringListPreferenceView) view).getValue(this.preferences))
                .setTag(this.state.key)
                .show();
    }
}
