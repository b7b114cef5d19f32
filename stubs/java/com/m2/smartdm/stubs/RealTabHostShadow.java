package com.m2.smartdm.stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host stand-in: Robolectric's own TabHost shadow never adds the tab indicator views. This empty
 * shadow puts the framework's real TabHost code back, so the tabs show and can be clicked.
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {
}
