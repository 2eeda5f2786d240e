package net.seldatro.android.voiceclock.k;

import net.seldatro.android.voiceclock.activity.FileBrowserBase;

/**
 * Concrete file browser; ClassCatalog returns it as the file browser class.
 */
public class FileBrowserScreen extends FileBrowserBase {
}
