/*
 * Shows the stored int as the label at the same index in a parallel labels array. Both arrays come
 * from resource ids in the layout XML, and the default comes from the shared default-value
 * attribute.
 */
package net.seldatro.android.preference.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import net.seldatro.android.res.R;

/**
 * 選択肢から選ぶ整数の値を、その選択肢の名前で表示する設定項目です。
 */
public class IntListPreferenceView extends SingleValuePreferenceView {
    /**
     * 選択肢の名前
     */
    private final String[] labels;
    /**
     * 選択肢の値
     */
    private final int[] values;
    /**
     * 既定値
     */
    private int defaultValue;

    public IntListPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListPreferenceView);
        // Both list attributes must be set: a missing one yields resource id 0, and getStringArray
        // or getIntArray then throws Resources.NotFoundException.
        this.labels = getResources().getStringArray(a.getResourceId(R.styleable.ListPreferenceView_preferenceLabels, 0));
        this.values = getResources().getIntArray(a.getResourceId(R.styleable.ListPreferenceView_preferenceValues, 0));
        a.recycle();
        String text = getDefaultValueText(context, attrs);
        // Without a default-value attribute the default is 0.
        this.defaultValue = text != null ? Integer.parseInt(text) : 0;
    }

    /**
     * 選択肢の名前を取得します。
     */
    public String[] getLabels() {
        return labels;
    }

    /**
     * 選択肢の値を取得します。
     */
    public int[] getValues() {
        return values;
    }

    /**
     * 値が保存されていない場合の既定値を設定します。
     */
    public void setDefaultValue(int defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * 保存された値を取得します。
     *
     * @param prefs プリファレンス
     * @return 保存された値。なければ既定値
     */
    public int getValue(SharedPreferences prefs) {
        return prefs.getInt(getPreferenceKey(), this.defaultValue);
    }

    /**
     * 保存された値の選択肢の名前を概要に表示します。選択肢にない値では概要を空にします。
     */
    @Override
    public void updateView(SharedPreferences prefs) {
        // indexOf boxes the stored int and each array element, so values {5, 10, 15} with 10
        // stored give index 1.
        int i = indexOf(this.values, getValue(prefs));
        // The labels length is checked on its own because the two arrays need not match. A value
        // not in the list (-1) clears and hides the summary.
        setSummary(i >= 0 && i < this.labels.length ? this.labels[i] : null);
    }
}
