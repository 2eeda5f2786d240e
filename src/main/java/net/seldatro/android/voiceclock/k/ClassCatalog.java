/*
 * Binds the shared voice clock framework to this package's concrete classes. Each override returns
 * one fixed Class object from this package, so screens, services and receivers here can learn
 * which service or activity class to target. It creates no instances and holds no fields.
 */
package net.seldatro.android.voiceclock.k;

import android.app.Activity;

import net.seldatro.android.voiceclock.activity.FileBrowserBase;
import net.seldatro.android.voiceclock.activity.TimeSignalPreferenceBase;
import net.seldatro.android.voiceclock.common.AlarmController;
import net.seldatro.android.voiceclock.common.CtrlService;

/**
 * 各クラスのカタログ
 */
class ClassCatalog extends AlarmController.ComponentProvider {

	/**
	 * CtrlServiceクラスを取得する。
	 * @return CtrlServiceクラス
	 */
    @Override
	public Class<? extends CtrlService> getServiceClass() {
		// ControllerService, which also supplies the widget catalog.
		return ControllerService.class;
	}

	/**
	 * PlayerServiceクラスを取得する。
	 * @return PlayerServiceクラス
	 */
    @Override
	public Class<? extends net.seldatro.android.voiceclock.common.PlayerService> getPlayerServiceClass() {
		return PlayerService.class;
	}

    /**
     * Foreground alarm player service class: the AlarmPlayerService of this package, not the
     * common base it extends.
     */
    @Override
    public Class<? extends net.seldatro.android.voiceclock.common.AlarmPlayerService> getForegroundServiceClass() {
        return AlarmPlayerService.class;
    }

	/**
	 * AlarmStopActivityクラスを取得する。
	 * @return AlarmStopActivityクラス
	 */
    @Override
	public Class<? extends Activity> getAlarmStopActivityClass() {
		return AlarmStopScreen.class;
	}

	/**
	 * スヌーズ機能を呼び出すActivityクラスを取得する。
	 * @return スヌーズ機能呼び出しActivityクラス
	 */
    @Override
	public Class<? extends Activity> getSnoozeActivityClass() {
		// Snooze is handled by the main screen, so MainScreen is returned here.
		return MainScreen.class;
	}

	/**
	 * アラーム画面をユーザーに再度見せるActivityのクラスを取得する。
	 * @return アラーム画面をユーザーに見せるActivityのクラス
	 */
    @Override
	public Class<? extends Activity> getAlarmActivityClass() {
		// AlarmDetailsScreen serves as the alarm screen shown to the user again.
		return AlarmDetailsScreen.class;
	}

	/**
	 * アラームで再生したいファイルを選択する画面のクラスを取得する。
	 * @return Activityのクラス
	 */
    @Override
	public Class<? extends FileBrowserBase> getFileBrowserClass() {
		return FileBrowserScreen.class;
	}

	/**
	 * 時報設定画面のクラスを取得する。
	 * @return Activityのクラス
	 */
    @Override
	public Class<? extends TimeSignalPreferenceBase> getTimeSignalPreferenceClass() {
		return TimeSignalPreferenceScreen.class;
	}

}
