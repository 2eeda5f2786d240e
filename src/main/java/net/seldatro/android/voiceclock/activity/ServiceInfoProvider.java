package net.seldatro.android.voiceclock.activity;

import net.seldatro.android.voiceclock.common.AlarmController;

/**
 * サービスの情報を提供する
 */
public interface ServiceInfoProvider {
    /**
     * サービスの情報を返す
     * @return サービスの情報
     */
    AlarmController.ComponentProvider getServiceInfo();
}
