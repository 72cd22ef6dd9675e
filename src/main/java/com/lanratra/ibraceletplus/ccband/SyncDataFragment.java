/*
 * Inflates the sync layout and, ten seconds later, shows a short toast through the hosting
 * PremierMainActivity if the fragment is still attached.
 */
package com.lanratra.ibraceletplus.ccband;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lanratra.ibraceletplus.ccband.theme.premier.PremierMainActivity;

public class SyncDataFragment extends Fragment {
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.syncdata, container, false);
        Handler handler = new Handler();
        // 10秒后弹出提示
        handler.postDelayed(new Runnable() {

            public void run() {

                PremierMainActivity pma = (PremierMainActivity) getActivity();
                // getActivity() is null once the fragment is detached, so the delayed toast is
                // skipped rather than using a missing context.
                if (null == pma)
                    return;

                Toast.makeText(pma.getApplicationContext(), "\ufffd\ufffd\u00bc\ufffd\u0279\ufffd", Toast.LENGTH_SHORT).show();
            }
        }, 10000);

        return rootView;
    }
}
