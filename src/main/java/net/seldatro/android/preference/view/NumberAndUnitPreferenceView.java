/*
 * Shows the stored int followed by a unit, e.g. 30 and "min" give "30 min", and falls back to the
 * XML default when nothing is stored.
 */
package net.seldatro.android.preference.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import net.seldatro.android.res.R;

/**
 * 整数の値を単位付きで概要に表示する設定項目です。値の範囲と既定値を持ちます。
 */
public class NumberAndUnitPreferenceView extends SingleValuePreferenceView {
    /**
     * 単位
     */
    private final String unit;
    /**
     * 最小値
     */
    private final int minValue;
    /**
     * 最大値
     */
    private final int maxValue;
    /**
     * 既定値
     */
    private final int defaultValue;

    public NumberAndUnitPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberAndUnitPreferenceView);
        this.unit = a.getString(R.styleable.NumberAndUnitPreferenceView_preferenceUnit);
        // Minimum and maximum default to 0 when absent. This class only exposes them through
        // getters and does not limit the stored value with them.
        this.minValue = a.getInt(R.styleable.NumberAndUnitPreferenceView_preferenceMinValue, 0);
        this.maxValue = a.getInt(R.styleable.NumberAndUnitPreferenceView_preferenceMaxValue, 0);
        a.recycle();
        // The default-value attribute is required: without it Integer.parseInt receives null and
        // throws NumberFormatException, so the view cannot be inflated.
        this.defaultValue = Integer.parseInt(getDefaultValueText(context, attrs));
    }

    /**
     * 最小値を取得します。
     */
    public int getMinValue() {
        return minValue;
    }

    /**
     * 最大値を取得します。
     */
    public int getMaxValue() {
        return maxValue;
    }

    /**
     * 既定値を取得します。
     */
    public int getDefaultValue() {
        return defaultValue;
    }

    /**
     * 保存された値を単位付きで概要に表示します。
     */
    @Override
    public void updateView(SharedPreferences prefs) {
        int value = prefs.getInt(getPreferenceKey(), this.defaultValue);
        setSummary(value + " " + this.unit);
    }
}
