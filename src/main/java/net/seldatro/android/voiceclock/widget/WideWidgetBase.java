/*
 * Fixes the widget class id at 2 for every wide widget subclass.
 */
package net.seldatro.android.voiceclock.widget;

/**
 * 横長のウィジェットの基底クラス(クラスID 2)
 */
public abstract class WideWidgetBase extends BaseWidgetProvider {

    @Override
    protected int getWidgetClassId() {
        return 2;
    }
}
