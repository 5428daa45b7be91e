/*
 * Serves form pages to a view pager from two lists: allPages keeps every added form page in order,
 * and shownPages is what the pager shows, optionally led by the intro fragment. refreshPages
 * rebuilds the shown list from the intro's current presence and each page's isShown flag, and
 * notifies the pager only when the list changed; FormPageFragment calls it when its visibility
 * condition flips. saveState and restoreState keep no fragment state.
 */
package com.evlalor.cashew.forms;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.evlalor.cablepark.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom FragmentStatePagerAdapter used to add form content to view pager,
 * and update page view visibility.
 */
class FormPagerAdapter extends FragmentStatePagerAdapter {
	/* Methods */
	@Override
    public Fragment getItem(int position) {
        return this.shownPages.get(position);
    }
	
	
    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every item as gone on each notifyDataSetChanged, so
        // it rebuilds all pages instead of reusing positions that may now hold different
        // fragments.
        return POSITION_NONE;
    }
    
    
    @Override
    public int getCount() {
        return shownPages.size();
    }
    
    
    @Override
    public Parcelable saveState() {
    	// Returning null skips the base adapter's saving of page fragment states; restoreState
    	// below likewise ignores whatever it is given.
    	return null;
    }
    
    
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    	return;
    }

    
    @Override
    public CharSequence getPageTitle(int position) {
    	Fragment fragment = this.getItem(position);
    	String result = "";
    	
    	if(fragment instanceof FormPageFragment) {
    		result = ((FormPageFragment)fragment).getTitle();
    	} else {
    		// Any item that is not a FormPageFragment is taken to be the intro page.
    		result = this.introTitle;
    	}
        return result;
    }
    
    
    public void addPage(FormPageFragment page) {
    	// Each list gets the page at most once, so a newly added page is shown until refreshPages
    	// finds it hidden.
    	if(shownPages.contains(page) == false) {
    		this.shownPages.add(page);
    	}
    	if(allPages.contains(page) == false) {
    		this.allPages.add(page);
    	}
    }
    
    
    /**
     * Updates view pager content based on current page visibilities.
     */
    public void refreshPages() {
    	// The intro stays only if it is already in shownPages; refreshPages never brings back an
    	// intro that was dropped.
    	boolean introShown = isIntroShown();
    	
    	List<Fragment> pageList = new ArrayList<Fragment>();
    	if(introShown == true) {
    		pageList.add(this.introFragment);
    	}
    	
    	//	Add all pages currently shown
    	for(FormPageFragment page : this.allPages) {
    		if(page.isShown()) {
    			pageList.add(page);
    		}
    	}
    	
    	//	Replace existing pages if the new list is different from the shown pages
    	boolean refresh = this.shownPages.size() != pageList.size();
    	
    	for(int i = 0; i < pageList.size(); ++i) {
    		// Pages are compared by identity: shown [intro, A] against new [intro, B] mismatches
    		// at index 1, while [intro, A, B] against [intro, B] already differs in size.
    		if(this.shownPages.size() <= i || this.shownPages.get(i) != pageList.get(i)) {
    			refresh = true;
    			break;
    		}
    	}
    	
    	if(refresh == true) {
    		this.shownPages.clear();
	    	this.shownPages.addAll(pageList);
	    	this.notifyDataSetChanged();
    	}
    }
    
    
    public List<FormPageFragment> getAllPages() {
    	return this.allPages;
    }
    
    
    public void setIntroFragment(FormIntroFragment intro, boolean show) {
    	this.introFragment = intro;
    	
    	//	Show new intro if asked to
    	if(show == true) {
    		// The intro goes first, and refreshPages keeps it first through isIntroShown.
    		this.shownPages.add(0, this.introFragment);
    	}
    }
    
    
    /**
     * @return whether the intro is shown as the first page
     */
    public boolean isIntroShown() {
    	return this.introFragment != null && this.shownPages.contains(introFragment);
    }
    
    
    public FormIntroFragment getIntroFragment() {
    	return this.introFragment;
    }
    
    
    /* Constructor */
	public FormPagerAdapter(FragmentActivity activity) {
		super(activity.getSupportFragmentManager());
		introTitle = activity.getString(R.string.form_intro_page_title);
	}
	
	
	/* Fields */
	private final ArrayList<FormPageFragment> allPages = new ArrayList<FormPageFragment>();
	/**
	 * Holds Fragment rather than FormPageFragment because the intro fragment shares this list with
	 * the form pages.
	 */
	private final ArrayList<Fragment> shownPages = new ArrayList<Fragment>();
	private FormIntroFragment introFragment = null;
	private String introTitle;
}
