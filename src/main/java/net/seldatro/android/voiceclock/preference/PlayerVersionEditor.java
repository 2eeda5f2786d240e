/*
 * Edits the player version integer preference. setupState fills a State with the preference key
 * and the integer values from resources; every other step, including which dialog is shown, is
 * left to the base IntListPreferenceEditor.
 */
package net.seldatro.android.voiceclock.preference;

import android.content.SharedPreferences;
import android.content.res.Resources;

import net.seldatro.android.res.R;

/**
 * プレイヤーのバージョン設定を編集する
 */
public class PlayerVersionEditor extends net.seldatro.android.preference.controller.IntListPreferenceEditor {
    /**
     * コンストラクタ
     *
     * @param fragment    フラグメント。getContext() で操作対象の Context を取得
     * @param preferences プリファレンス
     * @param requestCode プリファレンス更新の起動元識別用リクエストコード
     */
    public PlayerVersionEditor(android.support.v4.app.Fragment fragment, SharedPreferences preferences, int requestCode) {
        super(fragment, preferences, requestCode);
    }

    @Override
    protected void setupState(net.seldatro.android.preference.view.ValuePreferenceView view) {
        Resources res = this.fragment.getContext().getResources();

        this.state = new State();
        // The allowed values are the engine version list from resources.
        this.state.key = res.getString(R.string.pref_key_player_version);
        ((State) this.state).values = res.getIntArray(R.array.pref_engine_version_values);
    }
}
