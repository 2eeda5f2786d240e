/*
 * Settings row showing the external music file an alarm plays, enabled only when that alarm's
 * sound type selects an external file. updateView reads the stored display name and path under
 * keys built from alarmId, so setAlarmId must be called first.
 */
package net.seldatro.android.voiceclock.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import java.io.File;

import net.seldatro.android.preference.view.PreferenceView;
import net.seldatro.android.res.R;
import net.seldatro.android.voiceclock.common.prefs.AppPrefs;

/**
 * アラームで鳴らす外部音楽ファイルを表示する設定項目
 */
public class ExternalSoundPreferenceView extends PreferenceView {
    /**
     * アラームID
     */
    private int alarmId = -1;

    public ExternalSoundPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 対象のアラームIDを設定する
     */
    public void setAlarmId(int alarmId) {
        this.alarmId = alarmId;
    }

    /**
     * 選択されたファイルの名前を表示する。外部ファイルを鳴らす設定のときだけ有効にする。
     */
    @Override
    public void updateView(SharedPreferences prefs) {
        Context context = getContext();
        String name = prefs.getString(AppPrefs.getStringWithId(context, R.string.pref_key_alarm_sound_ext_file_name_format, alarmId), null);
        String path = prefs.getString(AppPrefs.getStringWithId(context, R.string.pref_key_alarm_sound_ext_path_format, alarmId), null);
        // Without a stored display name the file's own name is shown.
        if (name == null && path != null) {
            // Example: with no display name and the path /music/song.mp3, the summary shows
            // song.mp3.
            name = new File(path).getName();
        }
        // With neither a name nor a path stored, a fixed resource text is shown instead.
        setSummary(name != null ? name : context.getString(R.string.pref_value_alarm_sound_ext_null));
        // Sound type 1 is the one that plays the external file.
        setEnabled(prefs.getInt(AppPrefs.getStringWithId(context, R.string.pref_key_alarm_sound_type_format, alarmId), 0) == 1);
    }
}
