package com.evlalor.cashew.filter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.tool.UiUtils;
import com.evlalor.cashew.tool.UrlUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The FilterBar is a generic bar that can be displayed on screen when a data
 * list can be filtered by some criterias, typically :
 * - A text seach
 * - Tags
 * It can be shown and hidden on screen using different animations
 * It can be given a FilterListener which defines callbacks when the
 * filter content changes.
 */
public class FilterBar {

	private Handler handler;
	private ViewGroup container;
	private Context context;
	private FilterListener listener;
    private boolean searchEnabled, hasTags;
    private String selectedTag = null;
	
	/**
	 * A null or empty tag list hides the container; otherwise one toggle button is built per tag
	 * and the bar slides in.
	 */
	public FilterBar(Handler handler, ViewGroup container, String url) {
		String[] tagList = UrlUtils.getDecodedLines(url);
		this.handler = handler;
		this.container = container;
		// The application context is kept so the bar does not hold on to the container's own
		// context.
		this.context = container.getContext().getApplicationContext();
		this.listener = null;
        this.searchEnabled = UrlUtils.isSearchLink(url);
        this.hasTags = tagList != null && tagList.length > 0;

        if (!hasTags) {
            this.container.setVisibility(View.GONE);
        } else {
            buildTagButtons(context, tagList);
        }
	}

    /**
     * Same check the constructor uses to set searchEnabled, usable before a bar exists.
     */
    public static boolean isSearchable(String url) {
        return UrlUtils.isSearchLink(url);
    }
	
	public void setListener(FilterListener listener) {
		this.listener = listener;
	}

    /**
     * Callers pass the tag list already checked in the constructor, so the empty branch only
     * matters for other callers.
     */
    private void buildTagButtons(Context context, String[] tagList) {
        if (tagList == null || tagList.length == 0) {
            hide();
            return;
        }

        show();

        // The container must hold a LinearLayout with id filter_bar, or the cast and addView below
        // fail.
        LinearLayout buttonBar = (LinearLayout) container.findViewById(R.id.filter_bar);

        // Set up the onCheckChange callback which handles checking / unchecking tags
        CompoundButton.OnCheckedChangeListener tagSelectListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton btn, boolean selected) {
                // Each button carries its tag string, set at creation, which identifies it here.
                String newTag = (String) btn.getTag();

                // With no listener set, toggling changes only the button's look and selectedTag
                // stays as it was.
                if (listener == null) {
                    return;
                }

                // Re-checking the tag that is already selected is ignored, so the listener is not
                // asked twice.
                if (selected) {
                    // Checking a button
                    if (selectedTag == null || !selectedTag.equals(newTag)) {
                        // If we check a tag that is not the currently selected one,
                        // ask listener if it's ok
                        if (listener.onTagSelecting(newTag)) {
                            // If all is well, select this tag, uncheck all others
                            selectedTag = newTag;
                            // Only one tag may be checked at a time; this keeps the bar in step
                            // with selectedTag.
                            uncheckOthers();
                        } else {
                            // If things go wrong, uncheck the button so it
                            // doesn't appear selected
                            btn.setChecked(false);
                        }
                    }
                } else {
                    // Unchecking a button
                    if (selectedTag != null && selectedTag.equals(newTag)) {
                        // Passing null asks the listener to drop tag filtering; a refusal
                        // re-checks the button.
                        if (listener.onTagSelecting(null)) {
                            selectedTag = null;
                        } else {
                            // setChecked re-enters this callback with selected true, but the
                            // equal-tag check makes that a no-op.
                            btn.setChecked(true);
                        }
                    }
                }
            }

        };

        // Create the series of toggle buttons based on the provided tag list
        for (String tag : tagList) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    UiUtils.dpToPx(30));
            layoutParams.rightMargin = UiUtils.dpToPx(5);

            // The spaces pad the label inside the button.
            String label = " " + tag + " ";
            ToggleButton tagButton = new ToggleButton(context);
            tagButton.setTextOn(label);
            tagButton.setTextOff(label);
            tagButton.setChecked(false);
            tagButton.setTag(tag);
            tagButton.setLayoutParams(layoutParams);
            tagButton.setOnCheckedChangeListener(tagSelectListener);
            buttonBar.addView(tagButton);
        }
    }

    /**
     * Unchecking fires the shared listener with selected false, which does nothing for tags other
     * than selectedTag.
     */
    private void uncheckOthers() {
        LinearLayout buttonBar = (LinearLayout) container.findViewById(R.id.filter_bar);
        int count = buttonBar.getChildCount();
        ToggleButton tb;

        for (int i = 0; i < count; i++) {
            tb = (ToggleButton) buttonBar.getChildAt(i);
            // Every child is assumed to be a ToggleButton with a non-null tag.
            if ((selectedTag == null || !tb.getTag().toString().equals(selectedTag)) &&
                 tb.isChecked()) {
                tb.setChecked(false);
            }
        }
    }

    /**
     * The view v must contain an EditText with id search; each call adds one more watcher.
     */
    public void bindSearchInput(View v) {
        // Get the search input and bind a text change callback to it
        EditText searchInput = (EditText) v.findViewById(R.id.search);
        searchInput.addTextChangedListener(new TextWatcher(){

            @Override
            public void afterTextChanged(Editable s) {
                // When text is entered in the input, pass the new filter
                // on to the listener
                if (listener == null) {
                    return;
                }

                // Get the input text, and extract whitespace
                String terms = s.toString().trim();

                // If the entered string is empty, ignore it and pass null on
                // the filter
                if (terms.equals("")) {
                    // Whitespace-only input is reported as null, meaning no text filter, never an
                    // empty string.
                    terms = null;
                }

                listener.onQueryChanged(terms);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
                // unused
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                // unused
            }

        });
    }

	public void applyTint(String url) {
        
            JSONObject obj;

            try {
                // Get the page configuration
                obj = AppGlobals.appConfig.getNavBar(url);

                // Get the tint colour which is suitable for navigation bar
                int tintColor = UiUtils.parseColor(obj.getString("kNavBarTintColor"));
                // Alpha 150 of 255 keeps the bar partly see-through over the content while using
                // the tint's RGB.
                ColorDrawable colour = new ColorDrawable(Color.argb(150,
                        Color.red(tintColor),
                        Color.green(tintColor),
                        Color.blue(tintColor)));
                UiUtils.setBackgroundCompat(container, colour);

                LinearLayout buttonBar = (LinearLayout) container.findViewById(R.id.filter_bar);
                ToggleButton button;
                int buttonCount = buttonBar.getChildCount();

                // Loop through tag toggle buttons and apply the nav bar style
                for(int j=0; j < buttonCount; j++)
                {
                    button = (ToggleButton) buttonBar.getChildAt(j);      

                    UiUtils.applyNavBarStyle(url, button);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // A missing kNavBarTintColor aborts tinting; buttons styled before the failure
                // keep their style.
                com.crash.reporting.ErrorReporter.logException(e);
                return;
            }       
	}

    /**
     * Returns true if showing this filter bar makes sense, false otherwise
     */
    public boolean hasContent() {
        // Tags alone or search alone is enough for the bar to be worth showing.
        return searchEnabled || hasTags;
    }
	/**
	 * Shows the filter bar (slides it on screen)
	 */
	private void show() {
		slideIn(container);
	}
	
	/**
	 * Hides the filter bar (slides it off screen)
	 */
	private void hide() {
		slideOut(container);
	}

	
	/**
	 * Eases topMargin to 0 over 500 ms by reposting itself on the handler each frame.
	 */
	private void slideIn(final ViewGroup v) {
		// Retrieve layout params from our view we want to slide in
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();

		final DecelerateInterpolator interpolator = new DecelerateInterpolator();
		final long startTime = System.currentTimeMillis();
		final int animDuration = 500;

		handler.post(new Runnable() {

			@Override
			public void run() {
				long elapsed = System.currentTimeMillis() - startTime;
				// After 500 ms this passes 1, so the ease ends at 0; e.g. 250 ms gives 0.5 before
				// interpolation.
				float millisPerc = elapsed / (float) animDuration;
				float perc = interpolator.getInterpolation(millisPerc);
				// Ease from the current margin towards the final one
				float currentMargin = params.topMargin;
				// Each frame eases from the margin left by the last frame, not from a fixed start.
				int topMargin = Math.round(perc * (0 - currentMargin) + currentMargin);

				// If the offset we are to apply will overflow the final value,
				// correct it
				if (topMargin > 0) {
					topMargin = Math.round(0);
				}
				
				
				params.setMargins(0, topMargin, 0, 0);
				v.setLayoutParams(params);
				
				// Stops reposting once elapsed reaches the duration; the last frame then snaps to
				// 0.
				if (elapsed < animDuration) {
					handler.post(this);
				} else {
					// Animation complete
					if (topMargin < 0) {
						// Set the final margin in case it hasn't quite
						// gotten there
						int finalMargin = Math.round(0);
						params.setMargins(0, finalMargin, 0, 0);
						v.setLayoutParams(params);
					}
				}
			}
		});
	}
	
	/**
	 * Slides the bar up until its top margin equals minus its height, over 500 ms.
	 */
	private void slideOut(final ViewGroup v) {
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();

		final AccelerateInterpolator interpolator = new AccelerateInterpolator();
		final long startTime = System.currentTimeMillis();
		// Height is read once at start; if the view has not been laid out it is 0 and the bar does
		// not move.
		final float endMargin = -v.getHeight();
		final int animDuration = 500;

		handler.post(new Runnable() {
			@Override
			public void run() {
				long elapsed = System.currentTimeMillis() - startTime;
				float millisPerc = elapsed / (float) animDuration;
				float perc = interpolator.getInterpolation(millisPerc);
				// Ease from the current margin towards the final one
				float currentMargin = params.topMargin;
				int topMargin = Math.round(perc * (endMargin - currentMargin) + currentMargin);

				// Clamps overshoot past the end position, e.g. height 80 allows no margin below
				// -80.
				if (topMargin < endMargin) {
					topMargin = Math.round(endMargin);
				}
				
				params.setMargins(0, topMargin, 0, 0);
				v.setLayoutParams(params);

				if (elapsed < animDuration) {
					handler.post(this);
				} else {
					// Animation complete
					if (topMargin > endMargin) {
						// Set the final margin in case it hasn't sufficiently
						// gotten there
						int finalMargin = Math.round(endMargin);
						params.setMargins(0, finalMargin, 0, 0);
						v.setLayoutParams(params);
					}
				}
			}
		});
	}

}
