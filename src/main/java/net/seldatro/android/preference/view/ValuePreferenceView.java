/*
 * Common base type for rows that show a stored value; TimePreferenceEditor.showDialog accepts it
 * and casts it down.
 */
package net.seldatro.android.preference.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 保存された値を表示する設定項目です。エディタはこの型の設定項目を編集します。
 */
public abstract class ValuePreferenceView extends PreferenceView {
    public ValuePreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
