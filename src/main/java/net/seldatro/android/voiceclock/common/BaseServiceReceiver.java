/*
 * Forwards each received broadcast to a service started in the foreground, with the target service
 * class supplied by the subclass through getComponentProvider; a null intent is only logged.
 */
package net.seldatro.android.voiceclock.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.seldatro.android.device.AppLog;

/**
 * IntentをServiceに転送するBroadcastReceiverの基底クラス
 */
public abstract class BaseServiceReceiver extends BroadcastReceiver {
    /**
     * IntentのReceive先Serviceのクラス情報を取得します。
     *
     * @return ComponentProvider のインスタンス
     */
    protected abstract AlarmController.ComponentProvider getComponentProvider();

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null) {
            AppLog.warn("BroadcastReceiver", "intent == null");
        } else {
            // A copy is retargeted, so the intent passed in by the system is left unchanged.
            intent = (Intent)intent.clone();
            intent.setClass(context, getComponentProvider().getServiceClass());
            context.startForegroundService(intent);
        }
    }
}
