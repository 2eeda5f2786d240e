package net.seldatro.android.voiceclock.activity;

/**
 * アプリ固有の画面などのクラスを提供する
 */
public interface ActivityClassProvider {
    /**
     * バックアップ画面のクラスを返す
     * @return バックアップ画面のクラス
     */
    Class<? extends BackupActivityBase> getBackupScreenClass();

    /**
     * 設定復元画面のクラスを返す
     * @return 設定復元画面のクラス
     */
    Class<? extends ImportActivityBase> getRestoreScreenClass();
}
