// Stand-in for the maker's stats and house-ad service (not rebuilt here): it reaches no server and
// only logs each ad request.
package com.wa.common;

import android.util.Log;

public class SendStat {
    public static final String LOG_TAG = SendStat.class.getSimpleName();

    public void showAD(int adId) {
        Log.i(LOG_TAG, "showAD " + adId);
    }
}
