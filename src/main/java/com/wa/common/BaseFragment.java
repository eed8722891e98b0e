package com.wa.common;

import android.app.Fragment;

/**
 * Fragment shown inside a BaseActivity's container.
 */
public class BaseFragment extends Fragment {

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }
}
