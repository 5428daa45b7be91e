/*
 * Declares the hooks a listener implements to hear when a BaseTabFragment is created, gets its
 * view, starts, is destroyed, or receives an activity result.
 */
package com.evlalor.cashew.item;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evlalor.cashew.activity.fragment.BaseTabFragment;

/**
 * Fragment lifecycle callbacks
 */
public interface ItemFragmentCallbacks {

    public void onFragmentCreated(BaseTabFragment baseTabFragment);

    public void onFragmentViewCreated(BaseTabFragment baseTabFragment, View view, Bundle savedInstanceState);

    public void onFragmentStarted(BaseTabFragment baseTabFragment);

    public void onFragmentDestroyed(BaseTabFragment baseTabFragment);

    /**
     * Passes on the request code, result code and result Intent together with the fragment that
     * received them.
     */
    public void onFragmentActivityResult(BaseTabFragment fragment, int requestCode, int resultCode, Intent data);
}
