/*
 * Each time its view is created, counts the run in a static counter shared by all instances and
 * schedules a one-shot timer task, after 1000 ms on the first run and 500 ms later. The task moves
 * to the UI thread and shows the activity's interstitial if loaded, otherwise calls showAD(100);
 * the third run always calls showAD(100).
 */
package com.wa.common;

import android.os.Bundle;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class InterstitialFragment extends BaseFragment {
    private static int nRun = 0;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nRun++;

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Exceptions thrown while posting to the UI thread are dropped; those inside the
                // posted runnable are not caught here.
                try {
                    getBaseActivity().runOnUiThread(new Runnable(){

                        @Override
                        public void run() {
                            if (nRun!=3)
                            {
                                if (getBaseActivity().getmInterstitialAd().isLoaded()) {
                                    getBaseActivity().getmInterstitialAd().show();
                                }
                                else
                                {
                                    getBaseActivity().getSendStat().showAD(100);
                                }
                            }
                            else
                            {
                                getBaseActivity().getSendStat().showAD(100);
                            }
                        }
                    });
                } catch (Exception ignored){}
            }
        };

        Timer timer = new Timer();
        timer.schedule(task, nRun == 1 ? 1000 : 500);

    }
}
