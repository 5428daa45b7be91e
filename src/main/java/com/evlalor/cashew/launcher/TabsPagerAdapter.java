/*
 * Manages the pages of a ViewPager as an ordered list of tag, fragment and title entries, and
 * installs itself as both the pager's adapter and its page-change listener. Each add, insert,
 * remove or clear notifies the pager, and because every fragment reports POSITION_NONE, the pager
 * rebuilds all pages each time. Fragments the pager instantiates or restores are written back into
 * their entries, so lookups by tag return the live instance. Selecting a page tagged "login"
 * clears its input focus; selecting any other page hides the keyboard of the login page, if there
 * is one.
 */
package com.evlalor.cashew.launcher;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import java.util.ArrayList;

public class TabsPagerAdapter extends FragmentStatePagerAdapter
        implements ViewPager.OnPageChangeListener {

    private final ArrayList<PageEntry> pages = new ArrayList<TabsPagerAdapter.PageEntry>();

    private final ViewPager viewPager;

    final class PageEntry {

        private final String tag;
        private Fragment fragment;
        private final String title;

        PageEntry(String tag, Fragment fragment, String title) {
            this.tag = tag;
            this.fragment = fragment;
            this.title = title;
        }
    }

    public TabsPagerAdapter(FragmentActivity activity, ViewPager pager) {
        super(activity.getSupportFragmentManager());

        viewPager = pager;
        viewPager.setAdapter(this);
        viewPager.setOnPageChangeListener(this);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position).fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every fragment as gone makes the pager recreate all pages after
        // notifyDataSetChanged, so inserts and removals show up at the right positions.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).title;
    }

    // ViewPager.OnPageChangeListener

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Nothing to do when no page is tagged "login" (logged in).
        if (pages.get(position).tag.equals("login")) {
            ((LoginFragment) findFragment("login")).clearInputFocus();
        } else if (findFragment("login") != null) {
            ((LoginFragment) findFragment("login")).hideKeyboard();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        if (fragment != null) {
            // The state adapter may hand back a fragment restored from saved state rather than the
            // one stored in the entry; storing it keeps findFragment pointing at the attached
            // instance.
            pages.get(position).fragment = fragment;
        }
        return fragment;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public void addPage(String title, String tag, Fragment fragment) {
        PageEntry page = new PageEntry(tag, fragment, title);
        pages.add(page);
        notifyDataSetChanged();
    }

    /**
     * The position must lie between 0 and the current page count inclusive, or ArrayList throws
     * IndexOutOfBoundsException.
     */
    public void addPageAt(String title, String tag, Fragment fragment, int position) {
        PageEntry page = new PageEntry(tag, fragment, title);
        pages.add(position, page);
        notifyDataSetChanged();
    }

    public void clearPages() {
        pages.clear();
        notifyDataSetChanged();
    }

    public void removePage(int position) {
        pages.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Returns the first entry's fragment whose tag matches, or null when none does, as when no
     * login page exists.
     */
    public Fragment findFragment(String tag) {
        Fragment fragment = null;
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).tag.equals(tag)) {
                fragment = pages.get(i).fragment;
                break;
            }
        }
        return fragment;
    }
}
