package net.seldatro.android.voiceclock.player;

import android.content.Context;
import android.content.res.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.seldatro.android.audio.AudioConverter;
import net.seldatro.android.device.AppLog;

/**
 * サウンドファイル読み込みクラス
 */
class SoundLoader {
    /**
     * サウンドデータをロードする
     *
     * @param context  コンテキスト
     * @param items    あらかじめセットされた設定項目
     * @param playerId プレイヤーID(一時ファイル名に使用)
     * @return サウンドデータ
     * @throws IOException ファイルI/Oエラー時
     */
    static LoadedSound[] loadSounds(Context context, SoundItem[] items, int playerId) throws IOException {
        ArrayList<LoadedSound> result = new ArrayList<>(items.length);

        // まず読み込み
        Resources resources = context.getResources();
        File dir = context.getCacheDir();
        for (SoundItem item : items) {
            // リソース音声
            // Every item must be a ResourceItem, or this cast throws ClassCastException.
            ResourceItem resourceItem = (ResourceItem) item;
            int id = resourceItem.resourceId;

            // リソースから一時ファイルへ読み出し
            File file;
            // The player ID in the name keeps concurrent loads of the same resource from sharing
            // one temporary file.
            file = new File(dir, id + "_" + playerId);
            // 変換しながらのコピー
            AudioConverter.getInstance(context).convert(resources.openRawResource(id), file);

            byte[] buffer;
            long read;

            // The whole converted file is held in memory. The int cast assumes it is smaller than
            // 2 GB.
            buffer = new byte[(int) file.length()];
            FileInputStream fis = new FileInputStream(file);
            // A single read may return fewer bytes than requested. A short read is only logged,
            // and the buffer is still used.
            read = fis.read(buffer);
            if (read != buffer.length) {
                AppLog.warn("PlayerUtils", "Failed to read tmp file. file length=" + buffer.length + ", actual read=" + read);
            }
            fis.close();
            // 一時ファイル削除
            if (!file.delete()) {
                AppLog.warn("PlayerUtils", "Failed to delete tmp file");
            }

            // One LoadedSound per item, in the same order, with the item's delay.
            result.add(new LoadedSound(buffer, item.delayMs));
        }

        return result.toArray(new LoadedSound[0]);
    }
}
