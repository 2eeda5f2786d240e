/*
 * Static helpers that read a TimePicker's hour and minute and set both, with setTime setting the
 * hour before the minute.
 */
package net.seldatro.android.device;

import android.widget.TimePicker;

/**
 * TimePicker の時刻の取得と設定をサポートします。
 */
public class TimePickerUtils {
	public static int getHour(TimePicker timePicker) {
		return timePicker.getHour();
	}
	
	public static void setTime(TimePicker timePicker, int hour, int min)
	{
		timePicker.setHour(hour);
		timePicker.setMinute(min);
	}
	
	public static int getMinute(TimePicker timePicker) {
		return timePicker.getMinute();
	}
}
