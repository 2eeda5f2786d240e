/*
 * Adds no fields or logic, so all behavior comes from SwitchPreferenceView.
 */
package net.seldatro.android.voiceclock.preference;

import android.content.Context;
import android.util.AttributeSet;

import net.seldatro.android.preference.view.SwitchPreferenceView;

/**
 * 時報にアラームクロックを使用するかどうかを切り替える設定項目
 */
public class UseAlarmClockPreferenceView extends SwitchPreferenceView {
    /**
     * Android's layout inflater calls this (Context, AttributeSet) constructor when it builds the
     * view from XML.
     */
    public UseAlarmClockPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
