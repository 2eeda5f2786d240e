/*
 * Alarm stop activity; each getServiceInfo call returns a new ClassCatalog to the base class.
 */
package net.seldatro.android.voiceclock.k;

import net.seldatro.android.voiceclock.activity.AlarmStopScreenBase;
import net.seldatro.android.voiceclock.common.AlarmController;

public class AlarmStopScreen extends AlarmStopScreenBase {
	@Override
	public AlarmController.ComponentProvider getServiceInfo() {
		return new ClassCatalog();
	}
}
