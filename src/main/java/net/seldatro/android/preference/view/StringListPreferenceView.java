/*
 * Shows the stored string as the label at the same index in a parallel labels array. Both arrays
 * come from string-array resources named in the layout XML.
 */
package net.seldatro.android.preference.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import net.seldatro.android.res.R;

/**
 * 選択肢から選ぶ文字列の値を、その選択肢の名前で表示する設定項目です。
 */
public class StringListPreferenceView extends SingleValuePreferenceView {
    /**
     * 選択肢の名前
     */
    private final String[] labels;
    /**
     * 選択肢の値
     */
    private final String[] values;
    /**
     * 既定値
     */
    private String defaultValue;

    public StringListPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListPreferenceView);
        this.labels = getResources().getStringArray(a.getResourceId(R.styleable.ListPreferenceView_preferenceLabels, 0));
        // Both list attributes must be set, since resource id 0 makes getStringArray throw
        // Resources.NotFoundException.
        this.values = getResources().getStringArray(a.getResourceId(R.styleable.ListPreferenceView_preferenceValues, 0));
        a.recycle();
        // May be null when the XML gives no default; setDefaultValue can replace it.
        this.defaultValue = getDefaultValueText(context, attrs);
    }

    /**
     * 選択肢の名前を取得します。
     */
    public String[] getLabels() {
        return labels;
    }

    /**
     * 値が保存されていない場合の既定値を設定します。
     */
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * 保存された値を取得します。
     *
     * @param prefs プリファレンス
     * @return 保存された値。なければ既定値
     */
    public String getValue(SharedPreferences prefs) {
        return prefs.getString(getPreferenceKey(), this.defaultValue);
    }

    /**
     * 保存された値の選択肢の名前を概要に表示します。選択肢にない値では概要を空にします。
     */
    @Override
    public void updateView(SharedPreferences prefs) {
        // Matching uses String.equals, so values {"a", "b"} with "b" stored give index 1. A stored
        // value outside the list, or a null one, gives -1 and hides the summary.
        int i = indexOf(this.values, getValue(prefs));
        setSummary(i >= 0 && i < this.labels.length ? this.labels[i] : null);
    }
}
