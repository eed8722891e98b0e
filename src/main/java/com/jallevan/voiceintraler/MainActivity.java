/*
 * Starts the app on the genre picker, shown without a back-stack entry, so Back on it leaves the
 * activity.
 */
package com.jallevan.voiceintraler;

import android.os.Bundle;

import com.jallevan.voiceintraler.fragments.SelectMovieFragment;
import com.wa.common.BaseActivity;

public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(SelectMovieFragment.class, null, false);
    }
}
