package net.seldatro.android.voiceclock.k;

/**
 * Broadcast receiver for some broadcast messages.
 */
public class VoiceClockBroadcastReceiver extends ReceiverBase {
}
