package com.evlalor.cashew.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlalor.cablepark.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The page of one tab: holds the tab's stack of fragments as child fragments in its
 * fragment_container, showing only the top one.
 */
public class ContainerFragment extends Fragment {

	/** The child fragments in the order they were shown, the last one on top. */
	private final List<BaseTabFragment> stack = new ArrayList<BaseTabFragment>();

	/** Fragments shown before this one had a host; they are shown in onCreate. */
	private final List<BaseTabFragment> pending = new ArrayList<BaseTabFragment>();

	public ContainerFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		List<BaseTabFragment> queued = new ArrayList<BaseTabFragment>(pending);
		pending.clear();
		for (BaseTabFragment fragment : queued) {
			showFragment(fragment);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stack_fragment, container, false);
	}

	/**
	 * Shows the fragment on top of the stack. A fragment not yet in the stack is added with a
	 * unique tag and hides the previous top; a fragment already in the stack (going back) comes
	 * to the top again and the ones above it are removed. Until this container has a host the
	 * call is queued.
	 */
	public void showFragment(BaseTabFragment fragment) {
		if (fragment == null) {
			return;
		}
		if (getHost() == null) {
			pending.add(fragment);
			return;
		}

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		int index = stack.indexOf(fragment);
		if (index >= 0) {
			while (stack.size() > index + 1) {
				ft.remove(stack.remove(stack.size() - 1));
			}
		} else {
			if (!stack.isEmpty()) {
				ft.hide(stack.get(stack.size() - 1));
			}
			// A restored fragment is already in the child manager under its old tag.
			if (!fragment.isAdded()) {
				ft.add(R.id.fragment_container, fragment, "stack_" + UUID.randomUUID());
			}
			stack.add(fragment);
		}
		ft.show(fragment);
		ft.commitAllowingStateLoss();
	}
}
