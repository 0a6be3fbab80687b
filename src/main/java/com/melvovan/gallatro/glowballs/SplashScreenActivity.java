/*
 * Shows the splash layout and lets the logo be tapped to open a web page in a viewing app. After
 * splashTime milliseconds a Timer task starts AndroidBottomTabActivity and finishes this activity.
 * Destroying the activity cancels the timer, so leaving the splash screen early stops the main
 * screen from being launched.
 */
package com.melvovan.gallatro.glowballs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreenActivity extends Activity {

	ImageView img_logo;
	// Splash screen timer - 3 seconds
	private long splashTime = 3000;
	private Timer timer;
	private TimerTask timerTask;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);

		Log.e("SPLASH","SPLASH");

		img_logo=(ImageView) findViewById(R.id.img_logo);
		img_logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studio.example")));
			}
		});

		// Open the main screen once the splash time has passed
		timerTask = new TimerTask() {
			@Override
			public void run() {
				Intent intntSplash = new Intent(getApplicationContext(),
						AndroidBottomTabActivity.class);
				startActivity(intntSplash);
				// Finishing removes the splash screen from the back stack, so Back from the main
				// screen does not return to it.
				finish();
			}
		};

		timer = new Timer();
		timer.schedule(timerTask, splashTime);
	}

	@Override
	protected void onDestroy() {

		// Cancelling the task and the timer, then purging it, stops a pending launch when the
		// activity is destroyed before the delay ends.
		timerTask.cancel();
		timer.cancel();
		timer.purge();
		super.onDestroy();
	}

}
