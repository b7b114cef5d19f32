package com.m2.smartdm.stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Host stand-in: puts the framework's real TabHost.TabSpec code back (see RealTabHostShadow).
 */
@Implements(TabHost.TabSpec.class)
public class RealTabSpecShadow {
}
