/*
 * Holds a backup file's format version, creation time in epoch milliseconds and memo, and can be
 * passed in a Parcel. PreferenceFileConverter.read returns it, and the restore screen shows its
 * timestamp and memo.
 */
package net.seldatro.android.voiceclock.common.prefs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * バックアップファイルのメタデータ
 */
public class BackupMetaData implements Parcelable {
    /** ファイル形式のバージョン */
    public int version;

    /** 作成日時(エポックからのミリ秒) */
    public long timestamp;

    /** メモ */
    public String memo;

    /**
     * コンストラクタ
     */
    public BackupMetaData() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other mixes the fields up.
     */
    private BackupMetaData(Parcel in) {
        this.version = in.readInt();
        this.timestamp = in.readLong();
        this.memo = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 means the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.version);
        dest.writeLong(this.timestamp);
        // writeString also accepts a null memo, and readString returns it as null.
        dest.writeString(this.memo);
    }

    /** Parcel から復元する */
    public static final Parcelable.Creator<BackupMetaData> CREATOR = new Parcelable.Creator<BackupMetaData>() {
        @Override
        public BackupMetaData createFromParcel(Parcel in) {
            return new BackupMetaData(in);
        }

        @Override
        public BackupMetaData[] newArray(int size) {
            return new BackupMetaData[size];
        }
    };
}
