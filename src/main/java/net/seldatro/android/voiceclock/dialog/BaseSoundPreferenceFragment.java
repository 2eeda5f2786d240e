package net.seldatro.android.voiceclock.dialog;

import android.content.Context;
import android.widget.Toast;

import net.seldatro.android.device.AppLog;
import net.seldatro.android.device.AudioUtils;
import net.seldatro.android.dialog.SingleChoiceDialog;
import net.seldatro.android.res.R;
import net.seldatro.android.voiceclock.common.prefs.AppPrefs;
import net.seldatro.android.voiceclock.player.VoiceClockPlayer;

/**
 * 音声再生を利用するPreferenceのベースとなるダイアログ
 */
public abstract class BaseSoundPreferenceFragment extends SingleChoiceDialog {

    /**
     * 音声再生制御インスタンス
     */
    private VoiceClockPlayer player = null;

    /**
     * サンプルの再生を行う
     *
     * @param usage        音声出力の利用形態(AudioAttributesのusage)
     * @param soundResId   再生する音のリソースID
     * @param readingMode  再生する時刻音声の読みモード
     */
    void playSample(final int usage,
                      final int soundResId,
                      final int readingMode) {
        // This needs the player created in onResume(). The field is null before onResume() runs and
        // after onPause() has released it.
        final Context context = this.getContext().getApplicationContext();

        // 自動サイレントモードが有効で、サイレントモードの場合
        if (AppPrefs.isAutoSilentMode(context) && AudioUtils.isSilent(context)) {
            // In the silent case nothing is played; only the toast is shown.
            Toast.makeText(context, R.string.is_silent_mode_toast_message, Toast.LENGTH_SHORT).show();
        } else {
            this.player.setUsage(usage);
            this.player.setPrefixSoundId(soundResId);
            // Playback errors are logged at info level and do not propagate out of the button
            // handler.
            try {
                this.player.playCurrentTime(readingMode);
            } catch (final Exception e) {
                AppLog.info("SCAndPlayDialog", e);
            }
        }
    }

    /**
     * 選択されているリスト項目に対応する値を取得する
     *
     * @param dataList ListPreferenceのデータ配列
     *
     * @return 選択されているリスト項目に対応する値
     */
    protected int getSelectedIntValue(final int dataList) {
        final int[] intValues = this.getContext().getResources().getIntArray(dataList);

        int result = 0;
        // An out-of-range selection, including a negative index, falls back to the first entry. An
        // empty array yields 0.
        if (this.selectedIndex >= 0 && this.selectedIndex < intValues.length) {
            result = intValues[this.selectedIndex];
        } else if (intValues.length > 0) {
            // 数値範囲外の場合、1番目のデータ項目とする
            result = intValues[0];
        }
        return result;
    }

    /**
     * 選択されている項目に対応するキーを取得する
     *
     * @param dataList         ListPreferenceのデータ配列
     *
     * @return 選択されている項目に対応するキー
     */
    protected String getSelectedStringValue(final int dataList){
        String result = null;

        final String[] stringValues = this.getContext().getResources().getStringArray(dataList);

        // This uses the same fallback as getSelectedIntValue, but an empty array yields null.
        if (this.selectedIndex >= 0 && this.selectedIndex < stringValues.length) {
            result = stringValues[this.selectedIndex];
        } else if (stringValues.length > 0) {
            // 数値範囲外の場合、1番目のデータ項目とする
            result = stringValues[0];
        }
        return result;
    }

    /**
     * 音声再生用インスタンスを作成する。
     */
    @Override
    public void onResume() {
        super.onResume();
        // A new player is created every time onResume() runs and is released again in onPause().
        this.player = new VoiceClockPlayer(this.getContext(), 3);
    }

    /**
     * 音声再生インスタンスを廃棄する。
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            // If release throws, the exception is only logged and the field keeps the old
            // instance.
            this.player.release();
            this.player = null;
        } catch (Exception e) {
            AppLog.warn("SCAndPlayDialog", "onPause: Exception on releasing VoiceClockPlayer", e);
        }
    }
}
