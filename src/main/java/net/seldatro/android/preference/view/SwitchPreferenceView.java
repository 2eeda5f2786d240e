/*
 * A row with a switch that shows a stored boolean; tapping the row flips the switch and reports
 * the new value to a change listener. The view never writes preferences itself, so storing the new
 * value is left to that listener. updateView sets the switch from the stored value.
 */
package net.seldatro.android.preference.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;

import net.seldatro.android.res.R;

/**
 * ON/OFF の値をスイッチで表示・変更する設定項目です。
 */
public class SwitchPreferenceView extends SingleValuePreferenceView {
    /**
     * 値の変更を受け取るリスナ
     */
    public interface OnPreferenceChangeListener {
        /**
         * スイッチで値が変更されたときに呼び出されます。
         *
         * @param view     変更された設定項目
         * @param newValue 新しい値
         */
        void onPreferenceChange(SwitchPreferenceView view, boolean newValue);
    }

    /**
     * スイッチ
     */
    private final CompoundButton switchView;
    /**
     * 既定値
     */
    private final boolean defaultValue;
    /**
     * 値の変更のリスナ
     */
    private OnPreferenceChangeListener changeListener = null;

    public SwitchPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With attachToRoot true, the switch layout's children are appended to this row after the
        // title and summary.
        LayoutInflater.from(context).inflate(R.layout.preference_switch, this, true);
        this.switchView = findViewById(R.id.preference_switch);
        // parseBoolean gives true only for "true" in any letter case, so a missing default means
        // off.
        this.defaultValue = Boolean.parseBoolean(getDefaultValueText(context, attrs));
    }

    /**
     * 値の変更のリスナを設定します。
     */
    public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
        this.changeListener = listener;
    }

    /**
     * タップでスイッチを切り替え、リスナに新しい値を通知します。
     */
    @Override
    protected void onClick() {
        // The switch is flipped before either listener runs, so the change listener sees the new
        // state. The click listener, reached through super.onClick, runs last.
        boolean newValue = !this.switchView.isChecked();
        this.switchView.setChecked(newValue);
        if (this.changeListener != null) {
            this.changeListener.onPreferenceChange(this, newValue);
        }
        super.onClick();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.switchView.setEnabled(enabled);
    }

    /**
     * 保存された値をスイッチに表示します。概要は XML の指定のままです。
     */
    @Override
    public void updateView(SharedPreferences prefs) {
        this.switchView.setChecked(prefs.getBoolean(getPreferenceKey(), this.defaultValue));
    }
}
