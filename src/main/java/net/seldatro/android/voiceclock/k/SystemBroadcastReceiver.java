package net.seldatro.android.voiceclock.k;

/**
 * Broadcast receiver.
 */
public class SystemBroadcastReceiver extends ReceiverBase {
}
