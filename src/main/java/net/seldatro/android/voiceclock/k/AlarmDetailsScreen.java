/*
 * Alarm details activity that gives the base class a new ClassCatalog on each getServiceInfo call.
 */
package net.seldatro.android.voiceclock.k;

import net.seldatro.android.voiceclock.activity.AlarmDetailsScreenBase;
import net.seldatro.android.voiceclock.common.AlarmController;

public class AlarmDetailsScreen extends AlarmDetailsScreenBase {
	@Override
	public AlarmController.ComponentProvider getServiceInfo() {
		return new ClassCatalog();
	}
}
