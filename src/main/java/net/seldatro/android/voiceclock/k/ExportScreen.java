/*
 * Backup activity of this package, used unchanged from BackupActivityBase.
 */
package net.seldatro.android.voiceclock.k;

import net.seldatro.android.voiceclock.activity.BackupActivityBase;

public class ExportScreen extends BackupActivityBase {
}
