/*
 * Shows a lessons screen made of a web banner and a list of videos read from a remote XML feed,
 * and opens a chosen video in an outside app. onResume starts each load only while the network is
 * up, and only until that load has succeeded, using siteHasLoaded and listHasLoaded.
 * loadLessonsList downloads and parses the feed on a background thread. The result reaches the UI
 * by posting listLoader or errorHandler to the shared Handler. Banner link taps and list item taps
 * both check connectivity before sending an Intent.
 */
package com.zalretro.gibsonguitartuner;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class LessonsActivity extends BaseActivity implements OnItemClickListener {
	private static final String BANNER_URL = "http://www.tuner-vendor.example/iphone/banner.html";
	private static final String LESSONS_URL = "http://www.tuner-vendor.example/guitarapp/xml/droid/videos.xml";

	private WebView webView;
	private ListView listView;
	/**
	 * Written by the download thread just before listLoader is posted, then read on the UI thread
	 * by listLoader; it is null until the first successful parse.
	 */
	private List<VideoDescriptor> videos;
	/**
	 * Set by onPageFinished, so once the banner has loaded, later resumes skip reloading it.
	 */
	private boolean siteHasLoaded;
	/**
	 * Set only by listLoader, so a failed fetch leaves it false and the next onResume tries again.
	 */
	private boolean listHasLoaded;
	
	/**
	 * Created along with the activity on the UI thread, so runnables the download thread posts
	 * here run where views may be touched.
	 */
	private final Handler handler = new Handler();
	
	private final Runnable listLoader = new Runnable() {
		public void run() {
			listView.setAdapter(new VideoListAdapter(LessonsActivity.this, R.layout.lesson_item, videos, handler));
			listHasLoaded = true;
			showLoadingIndicator(false);
		}
	};

	/**
	 * Posted on every failure the download thread catches: a non-200 status, a parse exception or
	 * a network exception. It leaves listHasLoaded false.
	 */
	private final Runnable errorHandler = new Runnable() {
		public void run() {
			showLoadingIndicator(false);
			Toast.makeText(LessonsActivity.this, R.string.lessonLoadError, Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lessons);

		webView = (WebView) findViewById(R.id.lessons_banner);		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// The banner is made visible and raised over the list only after its page has
				// finished loading.
				siteHasLoaded = true;
				view.setVisibility(View.VISIBLE);
				view.bringToFront();
				view.requestFocus();
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Non-http links stay inside the WebView. Http links return true, so the banner
				// never navigates away and the page opens in whichever app handles ACTION_VIEW.
				if (!url.startsWith("http"))
					return false; // not a web link - let the WebView handle it.
				if (!NetworkStatus.connectedToNetwork(LessonsActivity.this)) {
					showOopsDialog(R.string.needNetworkForLink);
					return true;
				}
				Uri uri = Uri.parse(url);
				Intent i = new Intent(android.content.Intent.ACTION_VIEW, uri);
				startActivity (i);
				return true;
			}
		});
		
		listView = (ListView)findViewById(R.id.lesson_video_list);
		listView.setOnItemClickListener(this);
		
		LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = vi.inflate(R.layout.lesson_video_header, null);
		// Header and footer are added as non-selectable and shift list positions by one, which is
		// why onItemClick asks the parent for the item rather than indexing videos.
		listView.addHeaderView(v, null, false);
		
		v = vi.inflate(R.layout.list_footer, null);
		listView.addFooterView(v, null, false);
		
		// Set bkgnd pattern depending upon screen resolution:
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// With heightPixels 600 (at least 569) the 854 pattern is chosen. With 540 (at least 533)
		// the 800 pattern is chosen. Below 533 the layout's own background stays.
		if (metrics.heightPixels >= (480 + 89)) {
			listView.setBackgroundResource(R.drawable.bg_piano_black_854);
		} else if  (metrics.heightPixels >= (444 + 89)) {
			listView.setBackgroundResource(R.drawable.bg_piano_black_800);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		VideoDescriptor video = (VideoDescriptor) parent.getItemAtPosition(position);
		viewVideo(video);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// When offline, neither load starts and the list is hidden behind the no-connection image.
		// Coming back with a connection retries whatever has not loaded yet.
		boolean connected = NetworkStatus.connectedToNetwork(this);
		if (connected) {
			if (!siteHasLoaded)
				webView.loadUrl(BANNER_URL);
			if (!listHasLoaded)
				loadLessonsList();
			showNoConnectionBanner(false);
		} else {
			showNoConnectionBanner(true);
		}
	}
	
	private void loadLessonsList() {
		// Create a response handler
		ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
			// Runs on the download thread. The returned empty string is ignored, because results
			// are delivered only through handler posts. The sort uses VideoDescriptor's own
			// ordering.
			public String handleResponse(HttpResponse response) {
				StatusLine sl = response.getStatusLine();
				if (sl.getStatusCode() == 200) {
					try {
						videos = VideoFeedParser.parse(response.getEntity().getContent());
						Collections.sort(videos);
						handler.post(listLoader);
					} catch (Exception ex) {
						Log.d(MainActivity.TAG, "", ex);
						handler.post(errorHandler);
					}
				} else {
					handler.post(errorHandler);
				}
				return "";
			}
		};

		// Start a background thread to make the request.
		showLoadingIndicator(true);
		Thread t = new Thread() {
			public void run() {
				try {
					DefaultHttpClient client = new DefaultHttpClient();
				    HttpParams httpParameters = client.getParams();
				    // 60000 ms, which is 60 seconds, for connecting and again for each socket
				    // read.
				    HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
				    HttpConnectionParams.setSoTimeout(httpParameters, 60000);
					HttpGet httpMethod = new HttpGet(LESSONS_URL);
					client.execute(httpMethod, responseHandler);						
				} catch (ClientProtocolException e) {
					Log.e(MainActivity.TAG, "", e);
					handler.post(errorHandler);
				} catch (IOException e) {
					Log.e(MainActivity.TAG, "", e);
					handler.post(errorHandler);
				}
			}
		};
		t.start();
	}
	
	private void showNoConnectionBanner(boolean visible) {
		// Switches between the no-connection image and the list; the web banner is not touched.
		ImageView img = (ImageView) findViewById(R.id.lessons_access_denied);
		if (visible) {
			img.setVisibility(View.VISIBLE);
			img.bringToFront();
			listView.setVisibility(View.INVISIBLE);
		} else {
			img.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);
		}
	}
	
	private void viewVideo(VideoDescriptor video) {
		boolean connected = NetworkStatus.connectedToNetwork(this);
		if (connected) {
			// videoUrl is appended after the vnd.youtube: scheme. If no installed app handles that
			// scheme, startActivity throws ActivityNotFoundException and a toast is shown instead.
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
					Uri.parse("vnd.youtube:" + video.videoUrl));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.no_youtube_msg,
						Toast.LENGTH_LONG).show();
			}
		} else {
			showOopsDialog(R.string.needNetworkForLesson);
		}
	}
}
