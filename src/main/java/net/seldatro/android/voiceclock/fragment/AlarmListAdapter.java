/*
 * Supplies ListView rows for an array of alarm settings, reusing or inflating one row layout and
 * filling in a one-based number, the alarm label or a fallback string, and a summary built from a
 * format string. Every row's menu button uses this adapter as its click listener and carries its
 * row position as a tag. A click stores that position as the selected one and forwards to the
 * registered listener, which reads it back through getSelectedPosition. getCount reports zero
 * until setAlarms supplies an array.
 */
package net.seldatro.android.voiceclock.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import net.seldatro.android.device.AppLog;
import net.seldatro.android.device.ResourceCompat;
import net.seldatro.android.device.TimeFormatter;
import net.seldatro.android.voiceclock.R;
import net.seldatro.android.voiceclock.common.prefs.AlarmPref;
import net.seldatro.android.voiceclock.common.prefs.AppPrefs;
import net.seldatro.android.voiceclock.preference.AlarmDayOfWeekPreferenceView;

/**
 * ListView の各項目に表示するアラームの情報を保持する ListAdapter
 */
class AlarmListAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * メニュータップなどの際のリスナを定義するインターフェイス
     */
    public interface OnItemMenuClickListener {
        /**
         * コンテキストメニュー呼び出し要求があったことを通知する
         *
         * @param adapter このインターフェイスを保持するAdapterインスタンス
         * @param view    メニュータップ要求があった ViewItem
         */
        void onMenuClick(AlarmListAdapter adapter, View view);
    }

    private final LayoutInflater inflater;
    private final Context context;

    /**
     * With no listener set, a menu click only updates selectedPosition.
     */
    private OnItemMenuClickListener menuListener = null;

    /**
     * Row index of the menu button clicked last. It starts at 0, so a read before any click refers
     * to the first row.
     */
    private int selectedPosition = 0;

    /**
     * May be null until setAlarms is called; getCount and getItem treat null as an empty list.
     */
    private AlarmPref[] alarms;

    AlarmListAdapter(Context context) {
        // Keeps the application context rather than the caller's, and builds the inflater from it.
        this.context = context.getApplicationContext();
        this.inflater = LayoutInflater.from(this.context);
    }

    private String formatSummary(Context context, AlarmPref alarm) {
        // Only reading mode 2 passes true to TimeFormatter.formatTime; every other mode passes
        // false.
        boolean clockMode24 = (AppPrefs.getClockReadingMode(context) == 2);
        // Replaces the #TIME# and #REPEAT# placeholders in the resource string; a placeholder
        // missing from the string is simply not filled.
        return context.getString(R.string.pref_summary_alarm_list_item_format)
                .replace("#TIME#", TimeFormatter.formatTime(context, alarm.hour, alarm.minute, clockMode24))
                .replace("#REPEAT#", this.formatRepeat(context, alarm));
    }

    private String formatRepeat(Context context, AlarmPref alarm) {
        Resources res = context.getResources();
        String[] repeatTypeLabels = res.getStringArray(R.array.pref_alarm_repeat_type_labels);

        // repeatType is used directly as an index into the label array, so it must lie within that
        // array's range.
        String typeLabel = repeatTypeLabels[alarm.repeatType];
        // Only repeat type 2 adds a day-of-week label through the weekly format; other types show
        // the bare type label.
        if (alarm.repeatType == 2) {
            // 曜日のラベル
            String dayLabel = AlarmDayOfWeekPreferenceView.getDayOfWeekLabel(res, alarm.dayOfWeek, alarm.repeatDays);
            return context.getString(R.string.pref_summary_alarm_list_item_repeat_type_weekly_format)
                    .replace("#TYPE#", typeLabel)
                    .replace("#DAY_OF_WEEK#", dayLabel);
        } else {
            return typeLabel;
        }
    }

    private void tintMenuButton(ImageButton menuButton) {
        Drawable src = ResourceCompat.getDrawable(context, R.drawable.ic_more_vert_white_24dp);
        @ColorInt int tintColor = ResourceCompat.getColor(context, R.color.pref_item_summary_text_normal);
        // MULTIPLY multiplies each pixel's colour by the summary text colour, tinting the icon to
        // match the summary text.
        src.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.MULTIPLY));
        menuButton.setImageDrawable(src);
    }

    int getSelectedPosition() {
        return this.selectedPosition;
    }

    /**
     * リストアイテムのメニュータップを通知するリスナを設定する
     *
     * @param listener 設定するリスナ。解除する場合は null
     */
    public void setMenuListener(OnItemMenuClickListener listener) {
        this.menuListener = listener;
    }

    /**
     * ListView で表示するアラーム情報を設定する
     *
     * @param alarms　設定するアラーム情報の一覧
     */
    public void setAlarms(AlarmPref[] alarms) {
        this.alarms = alarms;
    }

    @Override
    public int getCount() {
        // A null array yields zero rows, so the ListView never calls getView before setAlarms.
        return (this.alarms == null) ? 0 : this.alarms.length;
    }

    @Override
    public Object getItem(int position) {
        // No array and out-of-range positions return null instead of throwing.
        if (this.alarms == null) {
            return null;
        }

        if (position < 0) {
            return null;
        }

        if (position >= this.alarms.length) {
            return null;
        }

        return this.alarms[position];
    }

    @Override
    public long getItemId(int position) {
        // The ID is the position, so an alarm's ID changes when the list is reordered.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses one layout type, which agrees with getViewTypeCount returning 1.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView != null) {
            view = convertView;
        } else {
            view = this.inflater.inflate(R.layout.pref_alarm_list_item, parent, false);
        }

        // Not bounds-checked; this relies on the ListView passing only positions below getCount.
        AlarmPref alarm = this.alarms[position];

        //　番号
        TextView textId = (TextView) view.findViewById(R.id.id);
        // Shown one-based: position 0 displays "1".
        textId.setText(String.valueOf(position + 1));
        //　アラーム有効時は文字有効、アラーム無効時は文字無効
        textId.setEnabled(alarm.alarmEnabled);

        //　アラームのタイトル
        TextView textTitle = (TextView) view.findViewById(R.id.title);
        if (alarm.label != null) {
            textTitle.setText(alarm.label);
        } else {
            textTitle.setText(R.string.pref_value_alarm_label_null);
        }

        //　アラームの時間等のサマリー
        TextView textSummary = (TextView) view.findViewById(R.id.summary);
        textSummary.setText(this.formatSummary(this.context, alarm));

        // 項目ごとのメニューボタンに、 このインスタンスをリスナとして設定
        final ImageButton btnMenu = (ImageButton) view.findViewById(R.id.menu);
        // Only a newly inflated row is tinted; a recycled row already carries the tinted drawable.
        if (convertView == null) {
            // 最初の作成時だけ色を着色
            tintMenuButton(btnMenu);
        }
        btnMenu.setOnClickListener(this);
        // The tag is rewritten on every bind because a recycled button may have belonged to
        // another position.
        btnMenu.setTag(position);

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public void onClick(View v) {
        // Unboxes the Integer tag set in getView; a view without such a tag would fail the cast.
        this.selectedPosition = (Integer) v.getTag();
        AppLog.debug("AlarmListAdapter", "onClick: position = " + this.selectedPosition);

        if (this.menuListener != null) {
            this.menuListener.onMenuClick(this, v);
        }
    }
}
