package com.torrotix.client;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets Android's own TabHost code run on the host. Robolectric's built-in TabHost shadow keeps the tabs to itself
 * and puts their indicators into the host instead of the TabWidget, so the tab bar would not show.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/** The same for the tab specs, whose built-in shadow keeps the indicator from TabHost. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
