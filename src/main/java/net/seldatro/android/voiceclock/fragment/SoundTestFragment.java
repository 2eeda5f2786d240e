/*
 * Lets the user pick a time and hear it spoken by a VoiceClockPlayer, or fill in the current time.
 * The player is built in onResume with the saved audio usage and an optional notice sound, and
 * released in onPause, so playback is tied to the resumed state. When auto silent mode is on and
 * the device is silent, a dialog is shown instead of playing.
 */
package net.seldatro.android.voiceclock.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import java.util.Calendar;

import net.seldatro.android.device.AppLog;
import net.seldatro.android.device.AudioUtils;
import net.seldatro.android.device.TimePickerUtils;
import net.seldatro.android.dialog.MessageDialog;
import net.seldatro.android.res.R;
import net.seldatro.android.voiceclock.common.prefs.AppPrefs;
import net.seldatro.android.voiceclock.player.VoiceClockPlayer;

/**
 * 音の再生テストフラグメント
 */
public class SoundTestFragment extends ClockFragment {

    /**
     * タグ用定数文字列
     */
    private static final String TAG = "SoundTestFragment";

    /**
     * 音の再生クラス
     */
    private VoiceClockPlayer player = null;

    /**
     * 時刻設定用TimePicker
     */
    private TimePicker timePicker = null;

    /**
     * サイレントモードダイアログを表示します。
     */
    private void showSilentModeDialog() {
        final Context context = getContext();
        new MessageDialog.Builder(this, 1)
                .setTitle(context.getString(R.string.is_silent_mode_dialog_title))
                .setMessage(context.getString(R.string.is_silent_mode_toast_message))
                .show();
    }

    /**
     * テスト音声を再生します。
     */
    private void playTestSound() {
        try {
            // Both conditions must hold to block playback; with auto silent mode off, the sound
            // plays even on a silent device.
            if (AppPrefs.isAutoSilentMode(getContext()) && AudioUtils.isSilent(getContext())) {
                showSilentModeDialog();
            } else {
                // Hour and minute come from the picker, so the spoken time is whatever is
                // selected, not the current clock.
                player.playTime(TimePickerUtils.getHour(timePicker), TimePickerUtils.getMinute(timePicker));
            }
        } catch (final Exception ex) {
            // Failures while playing are logged at info level and not shown to the user.
            AppLog.info(TAG, ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.sound_test_fragment, container, false);

        this.timePicker = view.findViewById(R.id.time_picker);
        // Only clock reading mode 2 switches the picker to 24-hour display; any other value gives
        // 12-hour display.
        this.timePicker.setIs24HourView(AppPrefs.getClockReadingMode(this.getContext()) == 2);

        View button = view.findViewById(R.id.current_time);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                AppLog.info(TAG, "time = " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE));
                // HOUR_OF_DAY gives 0 to 23 in local time, which the picker takes whatever its 12-
                // or 24-hour display.
                TimePickerUtils.setTime(timePicker, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            }
        });

        button = view.findViewById(R.id.play);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.info(TAG, "play time");
                SoundTestFragment.this.playTestSound();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.timePicker = view.findViewById(R.id.time_picker);
        this.timePicker.setIs24HourView(AppPrefs.getClockReadingMode(this.getContext()) == 2);

        setTitleResource(R.string.pref_title_to_sound_test);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The player receives the application context rather than this fragment's context.
        final Context context = getContext().getApplicationContext();

        // A fresh player is made on each resume because onPause releases and discards the previous
        // one.
        player = new VoiceClockPlayer(context, 3);
        player.setUsage(AppPrefs.getAudioUsage(context));

        if (AppPrefs.isNoticeSound(context)) {
            // The prefix sound is set only when the notice sound setting is on.
            player.setPrefixSoundId(AppPrefs.getNoticeSoundResId(context));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // Clearing the field after release keeps the released player from being reused; if
            // release throws, the failure is logged and the field stays set.
            player.release();
            player = null;
        } catch (final Exception ex) {
            AppLog.warn(TAG, "onPause: Exception on releasing VoiceClockPlayer", ex);
        }
    }
}
