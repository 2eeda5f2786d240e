/*
 * Edits the voice delay with a number picker whose stored value and range depend on the player
 * version. On a click it reads the version, picks the matching stored delay and bounds, and opens
 * the picker. onActivityResult later reads the version again and saves the picked number to the
 * matching setting. The host must forward onActivityResult calls here, since the click only opens
 * the dialog.
 */
package net.seldatro.android.voiceclock.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import net.seldatro.android.device.AppLog;
import net.seldatro.android.dialog.NumberPickerDialog;
import net.seldatro.android.preference.view.PreferenceView;
import net.seldatro.android.voiceclock.common.prefs.AppPrefs;

/**
 * VoiceDelayPreferenceView のエディタ
 */
public class VoiceDelayEditor implements PreferenceView.OnPreferenceClickListener {
    /**
     * フラグメント
     */
    private final android.support.v4.app.Fragment fragment;
    /**
     * リクエストコード
     */
    private final int requestCode;

    /**
     * コンストラクタ
     *
     * @param fragment    フラグメント。getContext() で操作対象の Context を取得
     * @param requestCode リクエストコード
     */
    public VoiceDelayEditor(android.support.v4.app.Fragment fragment, int requestCode) {
        this.fragment = fragment;
        this.requestCode = requestCode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPreferenceClick(net.seldatro.android.preference.view.PreferenceView preference) {
        VoiceDelayPreferenceView view = (VoiceDelayPreferenceView) preference;
        Context context = fragment.getContext().getApplicationContext();
        int version = AppPrefs.getPlayerVersion(context);
        int value;
        int min;
        int max;
        // Version 1 uses the second delay setting with a range of -200 to 200; any other version
        // uses the first setting with 0 to 1000.
        if (version != 1) {
            value = AppPrefs.getVoiceDelay(context);
            min = 0;
            max = 1000;
        } else {
            value = AppPrefs.getVoiceDelay2(context);
            min = -200;
            max = 200;
        }
        NumberPickerDialog.Builder builder = new NumberPickerDialog.Builder(this.fragment, requestCode);
        builder.setTitle(view.getTitle())
                .setMinValue(min)
                .setMaxValue(max)
                .setValue(value)
                .show();
    }

    /**
     * onActivityResult から呼び出す
     *
     * @param requestCode リクエストコード
     * @param resultCode  処理結果の状態 はAndroid.app.Activity の定数
     * @param data        処理結果の情報
     * @return リクエストコードが一致していた場合 true (処理状況に関係なく true を返す)、一致しない場合 false (true を返した場合、resultCode, data の処理は不要)
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == this.requestCode) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String tag = data.getStringExtra("DialogBase.tag");
                AppLog.debug("VoiceDelayEditor", "onActivityResult: tag = " + tag + " requestCode = " + requestCode);
                Context context = fragment.getContext().getApplicationContext();
                // A missing input value reads as 0, which lies inside both ranges.
                int value = data.getIntExtra("inputValue", 0);
                // The version is read again here rather than kept from the click, so the value
                // goes to whichever setting matches the version at this moment.
                int version = AppPrefs.getPlayerVersion(context);
                if (version != 1) {
                    AppPrefs.setVoiceDelay(context, value);
                } else {
                    AppPrefs.setVoiceDelay2(context, value);
                }
            }
            // True is returned for a matching request code even when the dialog was cancelled or
            // returned no data.
            return true;
        }
        return false;
    }
}
