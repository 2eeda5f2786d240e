/*
 * Main menu screen. Five buttons each open a different screen through openFragment, passing this
 * fragment's id. Each button's FragmentClickListener creates a new fragment through getFragment on
 * every click, so repeated taps never reuse an instance. The title is set to an empty string.
 */
package net.seldatro.android.voiceclock.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.seldatro.android.voiceclock.R;

/**
 * メイン画面用のFragment
 */
public class MainFragment extends ClockFragment {
    /**
     * Subclasses supply only the target fragment; the shared click handling opens it.
     */
    abstract class FragmentClickListener implements View.OnClickListener {
        protected abstract ClockFragment getFragment();

        @Override
        public void onClick(View v) {
            showFragment(getFragment());
        }
    }

    private void showFragment(ClockFragment fragment) {
        // Passes this fragment's id, as the other screens in this package do when opening the next
        // one.
        this.openFragment(fragment, this.getId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_fragment, container, false);
        view.findViewById(R.id.time_signal).setOnClickListener(new FragmentClickListener() {
            @Override
            protected ClockFragment getFragment() {
                return new TimeSignalPrefFragment();
            }
        });
        view.findViewById(R.id.alarm).setOnClickListener(new FragmentClickListener() {
            @Override
            protected ClockFragment getFragment() {
                return new AlarmListFragment();
            }
        });
        view.findViewById(R.id.pref).setOnClickListener(new FragmentClickListener() {
            @Override
            protected ClockFragment getFragment() {
                return new GeneralPreferenceFragment();
            }
        });
        view.findViewById(R.id.about).setOnClickListener(new FragmentClickListener() {
            @Override
            protected ClockFragment getFragment() {
                return new AboutFragment();
            }
        });
        view.findViewById(R.id.usage).setOnClickListener(new FragmentClickListener() {
            @Override
            protected ClockFragment getFragment() {
                return new HowToUseFragment();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The main screen shows an empty title.
        this.setTitleText("");
    }
}
