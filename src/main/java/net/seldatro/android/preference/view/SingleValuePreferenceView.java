/*
 * Adds a preference key, read from XML or set in code. Also holds helpers that subclasses use to
 * find a stored value in an option array and to read the XML default value.
 */
package net.seldatro.android.preference.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import java.lang.reflect.Array;

import net.seldatro.android.res.R;

/**
 * 一つのキーに保存された値を扱う設定項目です。
 */
public abstract class SingleValuePreferenceView extends ValuePreferenceView {
    /**
     * プリファレンスのキー
     */
    private String preferenceKey;

    public SingleValuePreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SingleValuePreferenceView);
        // Null when the attribute is absent, until setPreferenceKey sets one.
        this.preferenceKey = a.getString(R.styleable.SingleValuePreferenceView_preferenceKey);
        a.recycle();
    }

    /**
     * プリファレンスのキーを取得します。
     */
    public String getPreferenceKey() {
        return preferenceKey;
    }

    /**
     * プリファレンスのキーを設定します。
     */
    public void setPreferenceKey(String key) {
        this.preferenceKey = key;
    }

    /**
     * 選択肢の値 (int[] または String[]) の中で値の位置を探します。
     *
     * @param values 選択肢の値
     * @param value  探す値
     * @return 位置。なければ -1
     */
    public static int indexOf(Object values, Object value) {
        // java.lang.reflect.Array handles int[] and String[] alike. For int[] each element comes
        // back boxed as an Integer, so value must be an Integer for equals to match; e.g.
        // indexOf(new int[]{5, 10}, 10) returns 1.
        for (int i = 0; i < Array.getLength(values); i++) {
            if (Array.get(values, i).equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * XML で指定された既定値を取得します。
     *
     * @param context Context
     * @param attrs   XML の属性
     * @return 既定値の文字列。指定がなければ null
     */
    static String getDefaultValueText(Context context, AttributeSet attrs) {
        // Reads the styleable again so that subclass constructors can call this after super.
        // Returns null when the attribute is absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SingleValuePreferenceView);
        String text = a.getString(R.styleable.SingleValuePreferenceView_preferenceDefaultValue);
        a.recycle();
        return text;
    }
}
