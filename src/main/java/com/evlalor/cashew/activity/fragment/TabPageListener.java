package com.evlalor.cashew.activity.fragment;

import android.support.v4.view.ViewPager;

/**
 * Declares no members of its own. Implementers take on only what ViewPager.OnPageChangeListener declares.
 */
public interface TabPageListener extends ViewPager.OnPageChangeListener {

}
