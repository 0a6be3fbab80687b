package com.gmt.host;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in set-up of the Android host that Robolectric plays. LocalActivityManager asks the SDK
 * sandbox whether each embedded activity belongs to it, which needs a system context Robolectric
 * lacks: the platform flag behind that check is turned off, so the tab screen can host its screens.
 */
public class AndroidHost {
	public static void setUp() {
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl();
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
	}
}
