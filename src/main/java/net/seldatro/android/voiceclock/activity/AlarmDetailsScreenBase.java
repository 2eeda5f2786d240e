/*
 * Opens the alarm details screen by adding an AlarmDetailsFragment for the alarm id taken from the
 * launching Intent. It then tells a service that this activity is in front. The service class
 * comes from getServiceInfo, which concrete subclasses supply through ServiceInfoProvider.
 */
package net.seldatro.android.voiceclock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import net.seldatro.android.resources.R;
import net.seldatro.android.voiceclock.common.IntentActions;
import net.seldatro.android.voiceclock.fragment.AlarmDetailsFragment;
import net.seldatro.android.voiceclock.fragment.ClockFragment;

/**
 * アラーム詳細画面を実装する Activity のベースとなるクラス
 */
public abstract class AlarmDetailsScreenBase extends AppCompatActivity implements ServiceInfoProvider {
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);

        Intent intent = getIntent();
        // This is -1 when the Intent carries no "AlarmId" extra, and it is passed to the fragment
        // as is.
        int alarmId = intent.getIntExtra("AlarmId", -1);

        // The fragment is added only on first creation. After re-creation the fragment manager
        // restores the existing one, so adding again would show two.
        if (savedInstanceState == null) {
            AlarmDetailsFragment fragment = new AlarmDetailsFragment();
            // The container id given here matches the one used in the add call below.
            ClockFragment.setContainerId(fragment, android.R.id.content);

            AlarmDetailsFragment.setAlarmIdArgument(fragment, alarmId);
            // Added under the tag "Fragment" into android.R.id.content, the activity's root
            // content view.
            getSupportFragmentManager().beginTransaction().
                    add(android.R.id.content, fragment, "Fragment").
                    commit();
        }

        // 前面画面を通知する
        Intent pushIntent = new Intent(IntentActions.actionName(this,"ActivityIsActive"));
        // This is sent on every onCreate, including re-creation, to the service class given by
        // getServiceInfo.
        pushIntent.setClass(getApplicationContext(), getServiceInfo().getServiceClass());
        // startService delivers the intent to the service, starting the service first if it is not
        // running.
        startService(pushIntent);

    }
}
