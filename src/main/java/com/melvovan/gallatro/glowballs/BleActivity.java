package com.melvovan.gallatro.glowballs;

import android.app.Activity;

/**
 * Base of the screens that talk to the controller over Bluetooth LE.
 */
public class BleActivity extends Activity {
}
