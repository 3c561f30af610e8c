/*
 * Picks the splash image and hands over to MainActivity after a fixed delay. A file named
 * cached_splash among the app's private files wins over the bundled drawables, which are chosen by
 * display height.
 */
package com.zalretro.gibsonguitartuner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.io.File;

/**
 * The launcher: shows the splash that MainActivity cached on an earlier start, else the default
 * splash for the screen height, then opens the tab screen.
 */
public class SplashActivity extends Activity {
	private static final int SPLASH_MILLIS = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		ImageView splash = (ImageView) findViewById(R.id.splash);
		File cachedSplash = getFileStreamPath("cached_splash");
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Example: with no cached file, a 600-pixel-tall display gets the 854 drawable and a
		// 540-pixel one gets the 800 drawable. Below 533 no image is set here, and the ImageView
		// keeps what the layout gave it.
		if (cachedSplash.exists()) {
			splash.setImageBitmap(BitmapFactory.decodeFile(cachedSplash.getPath()));
		} else if (metrics.heightPixels >= 569) {
			splash.setImageResource(R.drawable.splash_default_854);
		} else if (metrics.heightPixels >= 533) {
			splash.setImageResource(R.drawable.splash_default_800);
		}

		new Handler().postDelayed(new Runnable() {
			public void run() {
				startActivity(new Intent(SplashActivity.this, MainActivity.class));
				// Finishing destroys the splash, so Back from the tab screen does not return to
				// it.
				finish();
			}
		}, SPLASH_MILLIS);
	}
}
