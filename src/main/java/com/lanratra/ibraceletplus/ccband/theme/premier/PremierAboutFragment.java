/*
 * Shows the about screen inside PremierMainActivity: the installed version text, a hidden icon tap
 * counter that opens LogActivity, and two menu rows. onCreateView inflates the layout, stores the
 * host activity, wires the icon, then calls init to fill the version and attach the row listeners,
 * so init relies on mainActivity already being set.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.ccband.LogActivity;
import com.lanratra.ibraceletplus.ccband.R;

public class PremierAboutFragment extends Fragment {
    /**
     * Set in onCreateView from getActivity() and read by init to reach the package manager and
     * resources.
     */
    private PremierMainActivity mainActivity;

    /**
     * Counts icon taps across the life of this fragment instance; taps need not be close together
     * in time.
     */
    private int click_times = 0;

    private ImageView iv_icon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_about_premier,container, false);
        mainActivity = (PremierMainActivity) getActivity();
        // When the fragment is not attached there is no host to cast, so no view is created and
        // init never runs.
        if (null == mainActivity) {
            return null;
        }

        iv_icon = (ImageView) rootView.findViewById(R.id.iv_icon);
        // Tapping the icon three times opens the log screen
        iv_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                click_times++;
                if(click_times >= 3){
                    startActivity(new Intent(getActivity(), LogActivity.class));
                    // Resetting means every further three taps open the log screen again instead
                    // of every single tap.
                    click_times = 0;
                }
            }
        });

        init(rootView);
        return rootView;
    }

    private void init(View rootView){

        PackageInfo packageInfo;
        try {
            // Asks for this app's own package, so the version name is the one currently installed.
            packageInfo = mainActivity.getPackageManager().getPackageInfo(
                    mainActivity.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);

            String appVer = packageInfo.versionName;
            TextView tvAppVer = (TextView) rootView.findViewById(R.id.tvAppVer);
            // The app_ver string is filled with the version name and a fixed build string; if the
            // package lookup fails, the trace is printed and the text keeps its layout default.
            tvAppVer.setText(String.format(mainActivity.getResources()
                    .getString(R.string.app_ver), appVer, "20190905"));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        LinearLayout llMenu = (LinearLayout) rootView.findViewById(R.id.llMenu);
        llMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is fetched again at click time because the fragment may have been
                // detached since the view was built.
                PremierMainActivity mainActivity = (PremierMainActivity) PremierAboutFragment.this.getActivity();
                if (null == mainActivity) {
                    return;
                }

                Fragment newFragment = new PremierSettingPersonCenterFragment();
                FragmentTransaction transaction = mainActivity.getFragmentManager().beginTransaction();
                // Replaces whatever is in content_pane, so the about screen is swapped out rather
                // than stacked.
                transaction.replace(R.id.content_pane, newFragment);
                transaction.commit();
                // Tells the host which fragment is now shown and under what name, keeping its
                // record of the current screen in step with the display.
                mainActivity.setFragment(newFragment);
                mainActivity.setmCurFragmentName("PremierSettingPersonCenterFragment");
            }
        });


        LinearLayout llCheckForUpdates = (LinearLayout) rootView.findViewById(R.id.llCheckForUpdates);
        llCheckForUpdates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PremierMainActivity mainActivity = (PremierMainActivity) PremierAboutFragment.this.getActivity();
                if (null == mainActivity) {
                    return;
                }

            }
        });
    }
}
