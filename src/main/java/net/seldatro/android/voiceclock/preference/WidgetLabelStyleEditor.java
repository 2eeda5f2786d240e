/*
 * Edits the widget label style string preference. setupState stores the preference key and the
 * allowed string values from resources. getSelectorLabels supplies a separate label array for the
 * selector, while the dialog and result handling stay with the base StringListEditor.
 */
package net.seldatro.android.voiceclock.preference;

import android.content.SharedPreferences;
import android.content.res.Resources;

import net.seldatro.android.preference.view.StringListPreferenceView;
import net.seldatro.android.preference.view.ValuePreferenceView;
import net.seldatro.android.res.R;

/**
 * ウィジェットのラベルスタイル設定を編集する
 */
public class WidgetLabelStyleEditor extends net.seldatro.android.preference.controller.StringListEditor {
    /**
     * コンストラクタ
     *
     * @param fragment    フラグメント。getContext() で操作対象の Context を取得
     * @param preferences プリファレンス
     * @param requestCode プリファレンス更新の起動元識別用リクエストコード
     */
    public WidgetLabelStyleEditor(android.support.v4.app.Fragment fragment, SharedPreferences preferences, int requestCode) {
        super(fragment, preferences, requestCode);
    }

    @Override
    protected String[] getSelectorLabels(StringListPreferenceView preferenceView) {
        Resources res = this.fragment.getContext().getResources();
        // The labels are read from resources on each call, and the given view is not used.
        return res.getStringArray(R.array.pref_widget_label_styles_labels_for_selector);
    }

    @Override
    protected void setupState(ValuePreferenceView view) {
        Resources res = this.fragment.getContext().getResources();

        this.state = new State();
        this.state.key = res.getString(R.string.pref_key_widget_label_style);
        // 列挙値のリソースを取得
        ((State) this.state).values = res.getStringArray(R.array.pref_widget_label_styles_values);
    }
}
