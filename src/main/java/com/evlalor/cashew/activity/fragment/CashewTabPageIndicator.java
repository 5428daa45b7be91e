/*
 * Shows one tab per page of a ViewPager whose adapter is a TabPagerAdapter, and keeps the tab row
 * in step with the pager in both directions. setViewPager registers this view as the pager's page
 * listener and rebuilds the tabs through notifyDataSetChanged. From then on, onPageSelected moves
 * the selection, recolours the tabs and scrolls the strip to the chosen tab. Tab taps go back to
 * the pager through tabClickListener. onMeasure decides each tab's width cap before the row is
 * measured.
 */
package com.evlalor.cashew.activity.fragment;

import android.content.Context;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlalor.cashew.activity.TabPagerAdapter;
import com.evlalor.cashew.activity.TabStack;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.tool.UiUtils;

import org.json.JSONObject;

/**
 * The tab strip of CashewActivity: one CashewTabView per tab with the tab's icon and title, in the
 * colours of the selected tab's tab bar config. Tapping a tab selects it, tapping the selected tab
 * reports a reselection. It listens to the pager's page changes and passes them on.
 */
public class CashewTabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

	public interface TabReselectListener {
		void onTabReselected(int index);
	}

	private final LinearLayout tabLayout;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private TabReselectListener reselectListener;
	private int selectedIndex = 0;
	/**
	 * -1 means no cap. onMeasure sets the value and pushes it to the existing tabs, and addTab
	 * gives it to tabs built later.
	 */
	private int maxTabWidth = -1;

	private final OnClickListener tabClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// The index is the one addTab gave the tab. It is compared with the pager's current
			// item, so a tap on the tab already showing counts as a reselection.
			int index = ((CashewTabView) view).getIndex();
			if (viewPager.getCurrentItem() == index) {
				if (reselectListener != null) {
					reselectListener.onTabReselected(index);
				}
			} else {
				viewPager.setCurrentItem(index);
			}
		}
	};

	public CashewTabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);

		tabLayout = new LinearLayout(context);
		tabLayout.setOrientation(LinearLayout.HORIZONTAL);
		// The row wraps its content width; onMeasure turns on fillViewport when the tabs should
		// stretch across the strip instead.
		addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager pager) {
		// The early return stops this view from being added twice as a listener to the same pager.
		if (viewPager == pager) {
			return;
		}
		if (viewPager != null) {
			viewPager.removeOnPageChangeListener(this);
		}
		viewPager = pager;
		pager.addOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	public void setOnTabReselectedListener(TabReselectListener listener) {
		reselectListener = listener;
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	/** Rebuilds the tabs from the pager's adapter. */
	public void notifyDataSetChanged() {
		tabLayout.removeAllViews();
		// The old tabs are removed first, so a pager without a TabPagerAdapter leaves an empty
		// strip.
		if (viewPager == null || !(viewPager.getAdapter() instanceof TabPagerAdapter)) {
			return;
		}

		TabPagerAdapter adapter = (TabPagerAdapter) viewPager.getAdapter();
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			addTab(i, adapter.getPageTitle(i), getTabIcon(adapter.getTabAt(i)));
		}
		// The current item is clamped to the last tab, e.g. item 4 with 3 tabs gives 2; with no
		// tabs the index stays 0.
		selectedIndex = count > 0 ? Math.min(viewPager.getCurrentItem(), count - 1) : 0;
		// This runs after the tabs are added, because applySelection walks the row's children.
		applySelection();
		requestLayout();
	}

	/** Hides the tab strip and the action bar, e.g. while a video plays full screen. */
	public void hideNavigation() {
		setVisibility(View.GONE);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
	}

	public void showNavigation() {
		setVisibility(View.VISIBLE);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.show();
		}
	}

	private ActionBar getActionBar() {
		Context context = getContext();
		return context instanceof AppCompatActivity ? ((AppCompatActivity) context).getSupportActionBar() : null;
	}

	private int dp(int dp) {
		// The value is rounded to whole pixels, e.g. dp(28) at density 1.5 gives 42 px.
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}

	private Drawable getTabIcon(TabStack tab) {
		try {
			return tab.getIcon();
		} catch (StringIndexOutOfBoundsException e) {
			// an icon name without extension
			return null;
		}
	}

	private void addTab(int index, CharSequence title, Drawable icon) {
		CashewTabView tabView = new CashewTabView(getContext(), null);
		tabView.setOrientation(LinearLayout.VERTICAL);
		tabView.setGravity(Gravity.CENTER);
		int padding = dp(4);
		tabView.setPadding(padding, padding, padding, padding);
		tabView.setIndex(index);
		tabView.setMaxTabWidth(maxTabWidth);
		tabView.setFocusable(true);
		tabView.setOnClickListener(tabClickListener);

		if (icon != null) {
			ImageView iconView = new ImageView(getContext());
			// mutate() gives this view its own drawable state, so the colour filter set in
			// applySelection does not tint other users of the same icon.
			iconView.setImageDrawable(icon.mutate());
			iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iconView.setAdjustViewBounds(true);
			tabView.addView(iconView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(28)));
		}

		TextView titleView = new TextView(getContext());
		titleView.setText(title != null ? title : "");
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		titleView.setGravity(Gravity.CENTER);
		titleView.setSingleLine(true);
		tabView.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// With width 0 and weight 1, the tabs split the row's width equally once fillViewport
		// stretches it.
		tabLayout.addView(tabView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
	}

	/** Marks the selected tab and colours the strip from the selected tab's kTabBar. */
	private void applySelection() {
		JSONObject tabBar = null;
		// Without an app config, a pager or a tab bar entry for the tab, the strip keeps its
		// current background and the tab colours are left alone.
		if (viewPager != null && AppGlobals.appConfig != null && viewPager.getAdapter() instanceof TabPagerAdapter) {
			TabStack tab = ((TabPagerAdapter) viewPager.getAdapter()).getTabAt(selectedIndex);
			if (tab != null) {
				tabBar = AppGlobals.appConfig.getTabBar(tab.getTabId());
			}
		}

		if (tabBar != null) {
			setBackgroundColor(UiUtils.parseColor(tabBar.optString("kTabBarBackgroundColor", "#C8C8C8")));
		}
		// The foreground is only applied inside the tabBar != null branch below, so the 0 fallback
		// is never drawn.
		int foreground = tabBar != null ? UiUtils.parseColor(tabBar.optString("kTabBarForegroundColor", "#CDCDCD")) : 0;

		int count = tabLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			CashewTabView tabView = (CashewTabView) tabLayout.getChildAt(i);
			boolean selected = i == selectedIndex;
			tabView.setSelected(selected);
			// Unselected tabs are drawn faded
			tabView.setAlpha(selected ? 1f : 0.5f);
			if (tabBar != null) {
				// Titles take the foreground as their text colour. Icons are tinted with SRC_ATOP,
				// which keeps the icon's own transparency as its shape.
				for (int j = 0; j < tabView.getChildCount(); j++) {
					View child = tabView.getChildAt(j);
					if (child instanceof TextView) {
						((TextView) child).setTextColor(foreground);
					} else if (child instanceof ImageView && ((ImageView) child).getDrawable() != null) {
						((ImageView) child).getDrawable().setColorFilter(foreground, Mode.SRC_ATOP);
					}
				}
			}
		}

		// With no tabs, selectedIndex is 0 and count is 0, so nothing is scrolled.
		if (selectedIndex < count) {
			final View selectedView = tabLayout.getChildAt(selectedIndex);
			// The scroll is posted because the tab positions are only valid after the layout
			// requested by notifyDataSetChanged.
			post(new Runnable() {
				@Override
				public void run() {
					// The target centres the tab, e.g. strip 400 wide, tab at left 500 and 80
					// wide: 500 - (400 - 80) / 2 = 340.
					smoothScrollTo(selectedView.getLeft() - (getWidth() - selectedView.getWidth()) / 2, 0);
				}
			});
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// Tabs share the width; with many tabs each one is capped and the strip scrolls.
		setFillViewport(widthMode == MeasureSpec.EXACTLY);

		int childCount = tabLayout.getChildCount();
		if (childCount > 1 && (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST)) {
			// Only rows of more than 5 tabs are capped, each at a fifth of the width, e.g. 6 tabs
			// in 1080 px gives 216 px each.
			maxTabWidth = childCount > 5 ? (int) (MeasureSpec.getSize(widthMeasureSpec) * 0.2f) : -1;
		} else {
			maxTabWidth = -1;
		}
		for (int i = 0; i < childCount; i++) {
			((CashewTabView) tabLayout.getChildAt(i)).setMaxTabWidth(maxTabWidth);
		}

		// The caps are set before super.onMeasure so the tabs are measured with them.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// selectedIndex must change before applySelection, which reads it. The outside listener is
		// told afterwards.
		selectedIndex = position;
		applySelection();
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Scroll-state changes only pass through to the outside listener; the strip itself does
		// not react to them.
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}
}
