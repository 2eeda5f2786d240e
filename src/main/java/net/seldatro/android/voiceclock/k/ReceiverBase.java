/*
 * Receiver base for this package: both broadcast receivers here extend it, and each
 * getComponentProvider call builds a new ClassCatalog.
 */
package net.seldatro.android.voiceclock.k;

import net.seldatro.android.voiceclock.common.AlarmController;
import net.seldatro.android.voiceclock.common.BaseServiceReceiver;

/**
 * BaseServiceReceiverの具体的な実装
 */
public class ReceiverBase extends BaseServiceReceiver {

	/**
	 * このアプリのコンポーネントを提供するオブジェクトを取得する。
	 * @return ClassCatalog
	 */
    @Override
	protected AlarmController.ComponentProvider getComponentProvider() {
        return new ClassCatalog();
	}
}
