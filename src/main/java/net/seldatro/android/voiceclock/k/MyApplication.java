/*
 * Application class for this package; all behavior comes from VoiceClockApplication.
 */
package net.seldatro.android.voiceclock.k;

import net.seldatro.android.voiceclock.VoiceClockApplication;

public class MyApplication extends VoiceClockApplication {
}
