/*
 * Settings row showing the voice guidance delay, read through AppPrefs rather than from the prefs
 * argument; the player version decides which of the two stored delays is shown.
 */
package net.seldatro.android.voiceclock.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import net.seldatro.android.preference.view.PreferenceView;
import net.seldatro.android.res.R;
import net.seldatro.android.voiceclock.common.prefs.AppPrefs;

/**
 * 音声案内ディレイを表示する設定項目
 */
public class VoiceDelayPreferenceView extends PreferenceView {
    public VoiceDelayPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * プレイヤーのバージョンに応じたディレイを概要に表示します。
     *
     * @param prefs プリファレンス
     */
    @Override
    public void updateView(SharedPreferences prefs) {
        final Context context = getContext();
        // The same rule as VoiceDelayEditor: version 1 uses the second delay setting.
        final int delay;
        // Any player version other than 1 uses the first delay setting.
        if (AppPrefs.getPlayerVersion(context) != 1) {
            delay = AppPrefs.getVoiceDelay(context);
        } else {
            delay = AppPrefs.getVoiceDelay2(context);
        }
        setSummary(context.getString(R.string.pref_summary_voice_delay_format, delay));
    }
}
