/*
 * A sound item played from a raw resource, identified by resourceId.
 */
package net.seldatro.android.voiceclock.player;

/**
 * rawリソースのサウンド項目
 */
final class ResourceItem extends SoundItem {
    /**
     * サウンドのリソースID
     */
    final int resourceId;

    ResourceItem(int resourceId, int delayMs) {
        super(delayMs);
        this.resourceId = resourceId;
    }
}
