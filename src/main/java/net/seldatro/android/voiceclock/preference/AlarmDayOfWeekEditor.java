package net.seldatro.android.voiceclock.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import net.seldatro.android.device.AppLog;
import net.seldatro.android.dialog.MultiChoiceDialog;
import net.seldatro.android.preference.view.PreferenceView;
import net.seldatro.android.res.R;
import net.seldatro.android.voiceclock.common.prefs.AppPrefs;

/**
 * AlarmDayOfWeekPreferenceView のエディタ
 */
public class AlarmDayOfWeekEditor implements PreferenceView.OnPreferenceClickListener {
    /**
     * プリファレンスUIビューの状態
     */
    private static class AlarmDayOfWeekState implements Parcelable {
        /**
         * CREATOR
         */
        public static final Creator CREATOR = new Creator() {
            // Recreates the state from a Parcel written by writeToParcel.
            public AlarmDayOfWeekState createFromParcel(Parcel in) {
                return new AlarmDayOfWeekState(in);
            }

            public AlarmDayOfWeekState[] newArray(int size) {
                return new AlarmDayOfWeekState[size];
            }
        };
        /**
         * アラームID
         */
        private int alarmId;
        /**
         * 曜日ごとの有効状態
         */
        private final boolean[] checkedDays = new boolean[7];

        /**
         * コンストラクタ
         */
        private AlarmDayOfWeekState() {
        }


        /**
         * Parcel を渡して AlarmDayOfWeekState オブジェクトを復元する。
         *
         * @param in Parcel
         */
        private AlarmDayOfWeekState(Parcel in) {
            // Read order must match writeToParcel: alarmId first, then the boolean array.
            // readBooleanArray fills the fixed 7-element array, so the written array must also
            // have 7 elements.
            this.alarmId = in.readInt();
            in.readBooleanArray(this.checkedDays);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dst, int flags) {
            // Write order must stay in step with the Parcel constructor, which reads these fields
            // back in the same order.
            dst.writeInt(this.alarmId);
            dst.writeBooleanArray(this.checkedDays);
        }
    }

    /**
     * フラグメント
     */
    protected final android.support.v4.app.Fragment fragment;
    /**
     * プリファレンス
     */
    protected final SharedPreferences preferences;
    /**
     * リクエストコード
     */
    protected final int requestCode;
    /**
     * プリファレンスUIビューの状態
     */
    protected AlarmDayOfWeekState state;

    /**
     * コンストラクタ
     *
     * @param fragment    フラグメント。getContext() で操作対象の Context を取得
     * @param preferences プリファレンス
     * @param requestCode リクエストコード
     */
    public AlarmDayOfWeekEditor(android.support.v4.app.Fragment fragment, SharedPreferences preferences, int requestCode) {
        this.fragment = fragment;
        this.preferences = preferences;
        this.requestCode = requestCode;
    }


    /**
     * 曜日のチェック件数を集計する
     *
     * @param checkedDays 曜日ごとの有効状態
     * @return 有効曜日数
     */
    private static int countChecked(boolean[] checkedDays) {
        int count = 0;
        for (boolean checkedDay : checkedDays) {
            if (checkedDay) {
                count++;
            }
        }
        return count;
    }

    /**
     * 曜日ごとの設定をIDに応じたプリファレンスストレージに保存する
     *
     * @param dayOfWeek   曜日選択
     * @param checkedDays 曜日ごとの有効状態
     */
    private void saveDaysOfWeek(int dayOfWeek, boolean[] checkedDays) {
        Context context = fragment.getContext();
        // The key is built from state.alarmId, taken from the view. Both keys go into one editor,
        // so a single apply stores the day-of-week code and the repeat days together.
        String prefKey = AppPrefs.getStringWithId(context, R.string.pref_key_alarm_day_of_week_format, state.alarmId);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(prefKey, dayOfWeek);
        AppPrefs.putRepeatDaysOfWeek(context, editor, state.alarmId, checkedDays);
        editor.apply();
    }

    /**
     * プリファレンスUIビューの状態を復元する。
     *
     * @param view プリファレンスUIビュー
     */
    private void initState(AlarmDayOfWeekPreferenceView view) {
        state = new AlarmDayOfWeekState();
        state.alarmId = view.getAlarmId();
        int dayOfWeek = view.getDayOfWeek();
        // dayOfWeek encoding: 0 to 6 is a single day index, 7 means several days taken from
        // view.getRepeatByDayOfWeek(). Any other value leaves all seven days unchecked. The repeat
        // array must hold at least 7 elements for the copy.
        if (dayOfWeek == 7) {
            // 複数曜日
            System.arraycopy(view.getRepeatByDayOfWeek(), 0, state.checkedDays, 0, 7);
        } else if (dayOfWeek >= 0 && dayOfWeek < 7) {
            // Exactly one day is checked. For example, dayOfWeek 2 gives {F,F,T,F,F,F,F}.
            for (int day = 0; day < state.checkedDays.length; day++) {
                state.checkedDays[day] = day == dayOfWeek;
            }
        }
    }

    /**
     * 最初の選択項目を取得する
     *
     * @param checkedDays 曜日ごとの有効状態
     * @return 最初にチェックされた曜日のインデックス。チェックがなければ 0
     */
    private static int firstChecked(boolean[] checkedDays) {
        // Returns 0 both when day 0 is checked and when nothing is checked, so callers must check
        // the count first.
        int select = 0;
        for (int i = 0; i < checkedDays.length; i++) {
            if (checkedDays[i]) {
                select = i;
                break;
            }
        }
        return select;
    }

    /**
     * （複数）チェックリストダイアログを表示する
     *
     * @param view プリファレンスUIビュー
     */
    private void showDialog(AlarmDayOfWeekPreferenceView view) {
        Resources res = fragment.getContext().getResources();
        // The request code is the one given to the constructor, so onActivityResult can match
        // the result of this dialog.
        MultiChoiceDialog.Builder builder = new MultiChoiceDialog.Builder(fragment, getRequestCode());
        builder.setTitle(view.getTitle())
                .setItems(res.getStringArray(R.array.pref_alarm_day_of_week_labels))
                .setCheckedList(state.checkedDays)
                .setTag("AlarmDayOfWeekEditor")
                .show();
    }

    /**
     * プリファレンスUIビューの状態を返す
     */
    public Parcelable saveState() {
        return state;
    }

    /**
     * プリファレンスUIビューの状態を設定する
     */
    public void restoreState(Parcelable state) {
        // Accepts only a value obtained from saveState; any other Parcelable type fails the cast.
        // Null is accepted and is caught later in onActivityResult.
        this.state = (AlarmDayOfWeekState) state;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPreferenceClick(PreferenceView preference) {
        // Requires the clicked view to be an AlarmDayOfWeekPreferenceView.
        AlarmDayOfWeekPreferenceView view = (AlarmDayOfWeekPreferenceView) preference;
        // State must be built before showDialog, which reads state.checkedDays.
        initState(view);
        showDialog(view);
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
        // Returns true for a matching code even when the dialog was cancelled or returned no data.
        if (requestCode == getRequestCode()) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String tag = data.getStringExtra("DialogBase.tag");
                AppLog.debug("AlarmDayOfWeekEditor", "onActivityResult: tag = " + tag + " requestCode = " + requestCode);
                // State is null when no click started this dialog for this instance, for example
                // when two editors share a request code. The result is then left unhandled.
                if (state == null) {
                    AppLog.error("AlarmDayOfWeekEditor", "onActivityResult: state == null (requestCode may be duplicated)");
                    return false;
                }

                boolean[] checkedDays = data.getBooleanArrayExtra("checkedList");
                int dayOfWeek;
                // Examples: no day checked saves code 0 with all days false. Only {F,F,T,F,F,F,F}
                // saves code 2 with the repeat days cleared. Two or more days checked saves code 7
                // and keeps the array.
                int count = countChecked(checkedDays);
                if (count == 0) {
                    // 曜日の選択なし
                    saveDaysOfWeek(0, checkedDays);
                } else {

                    if (count == 1) {
                        // シングル
                        dayOfWeek = firstChecked(checkedDays);
                        // 曜日条件は クリアしておく
                        for (int i = 0; i < checkedDays.length; i++) {
                            // A single day is stored only as the day-of-week code, so no repeat
                            // days are kept for it.
                            checkedDays[i] = false;
                        }
                    } else {
                        // 複数
                        dayOfWeek = 7;
                    }
                    saveDaysOfWeek(dayOfWeek, checkedDays);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * リクエストコードの生成
     *
     * @return 通常はコンストラクタで渡された requestCode と同じ値
     */
    @SuppressWarnings("WeakerAccess")
    protected int getRequestCode() {
        // Subclasses may override this, but it must stay stable between showDialog and
        // onActivityResult.
        return requestCode;
    }

}
