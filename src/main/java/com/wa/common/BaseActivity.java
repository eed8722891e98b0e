package com.wa.common;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.InterstitialAd;

/**
 * Activity with one fragment container. Fragments reach it through BaseFragment.getBaseActivity().
 */
public class BaseActivity extends Activity {
    private FrameLayout container;
    private InterstitialAd mInterstitialAd;
    private SendStat sendStat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        container.setId(View.generateViewId());
        setContentView(container);
        mInterstitialAd = new InterstitialAd(this);
        sendStat = new SendStat();
    }

    /**
     * Shows a new fragment of the given class with bundle as its arguments; with addToBackStack,
     * Back returns to the fragment shown before.
     */
    public void setFragment(Class<? extends Fragment> fragmentClass, Bundle bundle, boolean addToBackStack) {
        Fragment fragment = Fragment.instantiate(this, fragmentClass.getName(), bundle);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(container.getId(), fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Back first undoes the last step that setFragment put on the back stack.
     */
    @Override
    public void onBackPressed() {
        if (!getFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    public void setBackground(int drawableId) {
        container.setBackgroundResource(drawableId);
    }

    public InterstitialAd getmInterstitialAd() {
        return mInterstitialAd;
    }

    public SendStat getSendStat() {
        return sendStat;
    }
}
