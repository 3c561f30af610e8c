/*
 * Builds the main tab screen, with five tabs that each host their own activity, then starts a
 * background refresh of a cached splash image. cacheNewSplash picks one of three image names from
 * the screen height. Its overload downloads that image on a worker thread into the private file
 * "cached_splash". When that file already exists, its modification time is sent as
 * If-Modified-Since, so the server returns a body only if the image is newer.
 */
package com.zalretro.gibsonguitartuner;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TabHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MainActivity extends TabActivity {

	/**
	 * Log tag also used by LessonsActivity.
	 */
	public static final String TAG = "GuitarTuner";
	private static final String SPLASH_BASE_URL = "http://www.tuner-vendor.example/guitarapp/splash/droid/";
	private final static String SPLASH_FILE_480 = "GibLMGSplash320x460.jpg"; // 480px
	private final static String SPLASH_FILE_800 = "GibLMGSplash320x508.jpg"; // 800px
	private final static String SPLASH_FILE_854 = "GibLMGSplash320x544.jpg"; // 854px

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		TabHost tabHost = getTabHost();
		
		ImageView metronomeView = new ImageView(this);
		metronomeView.setImageResource(R.drawable.icon_metronome);
		
		ImageView tunerView = new ImageView(this);
		tunerView.setImageResource(R.drawable.icon_tuner);
		
		ImageView chordsView = new ImageView(this);
		chordsView.setImageResource(R.drawable.icon_chords);
		
		ImageView lessonsView = new ImageView(this);
		lessonsView.setImageResource(R.drawable.icon_legacy);
		
		ImageView webView = new ImageView(this);
		webView.setImageResource(R.drawable.icon_gibson);

		// Adding all TabSpec to TabHost
		tabHost.addTab(tabHost.newTabSpec("tunerTab").setIndicator(tunerView)
			.setContent(new Intent(this, TunerActivity.class)));
		// Tabs appear in the order they are added, so the tuner tab comes first and is the one
		// shown at start.
		tabHost.addTab(tabHost.newTabSpec("metronomeTab").setIndicator(metronomeView)
			.setContent(new Intent(this, MetronomeActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("chordsTab").setIndicator(chordsView)
			.setContent(new Intent(this, ChordsActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("lessonsTab").setIndicator(lessonsView)
			.setContent(new Intent(this, LessonsActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("webTab").setIndicator(webView)
				.setContent(new Intent(this, WebActivity.class)));
		
		// fetch a newer splash image if available (cache for next invocation)
		cacheNewSplash();		
	}
	
	private void cacheNewSplash() {
		// Set splash depending upon screen resolution:
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Uses the same thresholds as LessonsActivity's background: height 600 picks the 854 file,
		// 540 picks the 800 file, and 480 falls through to the 480 file.
		if (metrics.heightPixels >= (480 + 89)) {
			cacheNewSplash(SPLASH_FILE_854);
		} else if  (metrics.heightPixels >= (444 + 89)) {
			cacheNewSplash(SPLASH_FILE_800);
		} else {
			cacheNewSplash(SPLASH_FILE_480);
		}
	}
	
	private void cacheNewSplash(final String filename) {		
		// Create a response handler
		ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
			public String handleResponse(HttpResponse response) {
				StatusLine sl = response.getStatusLine();
				// Only a 200 response writes the file. A 304 or any other status leaves the
				// existing cache untouched.
				if (sl.getStatusCode() == 200) { // 304 in case of not modified				
					Log.d(TAG, "New splash bitmap detected");
					FileOutputStream fos = null;
					InputStream is = null;
					try {
				        // MODE_PRIVATE replaces any earlier file. Bytes are then copied in
				        // 4096-byte chunks until read returns a negative count at end of stream.
				        fos = MainActivity.this.openFileOutput("cached_splash", Context.MODE_PRIVATE);
				        is = response.getEntity().getContent();
				        byte[] buf = new byte[4096];
				        while (true) {
				        	int ret = is.read(buf);
				        	if (ret < 0)
				        		break;
			        		fos.write(buf, 0, ret);
				        }
						Log.d(TAG, "New splash bitmap cached successfully");
					} catch (Exception ex) {
						Log.d(TAG, "", ex);
						// A partial copy would be kept with a fresh date and never replaced.
						MainActivity.this.deleteFile("cached_splash");
					} finally {
						// Each close sits in its own try, so a failure closing the first stream
						// does not skip the second; close errors are dropped.
						try {
							fos.close();
						} catch (Exception ex) {}
						try {
							is.close();
						} catch (Exception ex) {}
					}
				}
				return "";
			}
		};

		// Start a background thread to make the request.
		Thread t = new Thread() {
			public void run() {
				try {
					DefaultHttpClient client = new DefaultHttpClient();
				    HttpParams httpParameters = client.getParams();
				    // 10000 ms, which is 10 seconds, for connecting and for each socket read.
				    HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
				    HttpConnectionParams.setSoTimeout(httpParameters, 10000);
					HttpGet httpMethod = new HttpGet(SPLASH_BASE_URL + filename);
					
					// Resolves the same name that openFileOutput writes, so this sees the file
					// from the last completed download.
					File splashFile = getFileStreamPath("cached_splash");
					if (splashFile.exists()) {
						// if splash cache image exists, then ask server for a new image since the file's timestamp
						Date iflm = new Date(splashFile.lastModified());
						String iflmStr = DateUtils.formatDate(iflm);
						httpMethod.addHeader("If-Modified-Since", iflmStr);
						Log.d(TAG, "Checking for new splash image since " + iflmStr);
					}
					client.execute(httpMethod, responseHandler);						
				} catch (ClientProtocolException e) {
					Log.e(TAG, "", e);
				} catch (IOException e) {
					Log.e(TAG, "", e);
				}
			}
		};
		t.start();
	}
}
