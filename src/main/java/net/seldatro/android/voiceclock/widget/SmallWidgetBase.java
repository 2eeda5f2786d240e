/*
 * Base for small widgets, reporting widget class ID 1.
 */
package net.seldatro.android.voiceclock.widget;

/**
 * 小さいウィジェットの基底クラス(クラスID 1)
 */
public abstract class SmallWidgetBase extends BaseWidgetProvider {

    @Override
    protected int getWidgetClassId() {
        return 1;
    }
}
