/*
 * setup must run before addTab, because addTab uses the stored context and fragment manager. Each
 * tab gets an empty placeholder view, and its fragment is kept in a TabInfo that is matched by
 * tag. On attach, fragments restored by the manager are found by tag, and all but the current
 * tab's are hidden in one transaction. After that, onTabChanged hides lastTab's fragment and shows
 * or creates the new one, then calls any outside listener.
 */
package com.torrotix.utility;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * A tab host whose tabs are fragments shown in the container given to setup. Switching tabs hides
 * the last fragment and shows (or adds) the new one; fragments are never detached, so their views
 * are created once.
 */
public class FragmentTabHostEx extends TabHost implements TabHost.OnTabChangeListener {
	private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
	private Context context;
	private FragmentManager fragmentManager;
	private int containerId;
	/**
	 * Called after the fragment switch. setOnTabChangedListener stores the listener here rather
	 * than replacing the host's own registration with TabHost.
	 */
	private TabHost.OnTabChangeListener onTabChangeListener;
	private TabInfo lastTab;
	/**
	 * True between onAttachedToWindow and onDetachedFromWindow. Tab changes made before attach
	 * only update TabHost, and the fragment switch for the current tab happens on attach.
	 */
	private boolean attached;

	static final class TabInfo {
		final String tag;
		final Class<?> clss;
		final Bundle args;
		Fragment fragment;

		TabInfo(String tag, Class<?> clss, Bundle args) {
			this.tag = tag;
			this.clss = clss;
			this.args = args;
		}
	}

	/**
	 * Gives TabHost a zero-sized empty view as each tab's content, since the visible content is
	 * the fragment placed in containerId.
	 */
	static class DummyTabFactory implements TabHost.TabContentFactory {
		private final Context context;

		DummyTabFactory(Context context) {
			this.context = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(context);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	public FragmentTabHostEx(Context context) {
		super(context, null);
	}

	public FragmentTabHostEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The layout must hold android:id/tabs and android:id/tabcontent; the fragments go into
	 * containerId.
	 */
	public void setup(Context context, FragmentManager manager, int containerId) {
		super.setup();
		this.context = context;
		this.fragmentManager = manager;
		this.containerId = containerId;
		// The super call is needed because this class's override only stores the listener; TabHost
		// itself must report tab changes to this host.
		super.setOnTabChangedListener(this);
	}

	@Override
	public void setOnTabChangedListener(OnTabChangeListener l) {
		onTabChangeListener = l;
	}

	public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
		tabSpec.setContent(new DummyTabFactory(context));
		TabInfo info = new TabInfo(tabSpec.getTag(), clss, args);
		if (attached) {
			// A fragment left from an earlier instance is hidden until its tab is chosen.
			info.fragment = fragmentManager.findFragmentByTag(info.tag);
			if (info.fragment != null && !info.fragment.isHidden()) {
				fragmentManager.beginTransaction().hide(info.fragment).commit();
			}
		}
		tabs.add(info);
		addTab(tabSpec);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The current tab's fragment may already be visible after a restore. It becomes lastTab,
		// so doTabChanged neither hides nor re-adds it.
		String currentTab = getCurrentTabTag();
		FragmentTransaction ft = null;
		for (TabInfo tab : tabs) {
			tab.fragment = fragmentManager.findFragmentByTag(tab.tag);
			if (tab.fragment != null && !tab.fragment.isHidden()) {
				if (tab.tag.equals(currentTab)) {
					lastTab = tab;
				} else {
					if (ft == null) {
						ft = fragmentManager.beginTransaction();
					}
					ft.hide(tab.fragment);
				}
			}
		}
		attached = true;
		ft = doTabChanged(currentTab, ft);
		if (ft != null) {
			ft.commit();
			// executePendingTransactions applies the hides, shows and adds during attach, instead
			// of on a later pass of the main thread.
			fragmentManager.executePendingTransactions();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		attached = false;
	}

	@Override
	public void onTabChanged(String tabId) {
		if (attached) {
			FragmentTransaction ft = doTabChanged(tabId, null);
			if (ft != null) {
				ft.commit();
			}
		}
		if (onTabChangeListener != null) {
			onTabChangeListener.onTabChanged(tabId);
		}
	}

	private FragmentTransaction doTabChanged(String tabId, FragmentTransaction ft) {
		TabInfo newTab = null;
		for (TabInfo tab : tabs) {
			// There is no break, so with duplicate tags the last matching tab wins.
			if (tab.tag.equals(tabId)) {
				newTab = tab;
			}
		}
		// An unknown tag, or re-selecting the tab already shown, returns the transaction as passed
		// in, which may be null.
		if (newTab == null || lastTab == newTab) {
			return ft;
		}
		if (ft == null) {
			ft = fragmentManager.beginTransaction();
		}
		if (lastTab != null && lastTab.fragment != null) {
			ft.hide(lastTab.fragment);
		}
		if (newTab.fragment == null) {
			// On first selection the fragment is created with the tab's args and added under the
			// tab's tag, the same tag a later attach uses to find it again.
			newTab.fragment = Fragment.instantiate(context, newTab.clss.getName(), newTab.args);
			ft.add(containerId, newTab.fragment, newTab.tag);
		} else {
			ft.show(newTab.fragment);
		}
		lastTab = newTab;
		return ft;
	}
}
