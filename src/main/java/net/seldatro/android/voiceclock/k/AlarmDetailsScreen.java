package net.seldatro.android.voiceclock.k;

import net.seldatro.android.voiceclock.activity.MainActivityBase;
import net.seldatro.android.voiceclock.common.AlarmController;

/**
 * Each call returns a fresh ClassCatalog naming this package's components.
 */
public class AlarmDetailsScreen extends MainActivityBase {
	@Override
	public AlarmController.ComponentProvider getServiceInfo() {
		return new ClassCatalog();
	}
}
