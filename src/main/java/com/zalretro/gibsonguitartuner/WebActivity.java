/*
 * Shows a web site in a WebView, loading it once on the first resume that has a network and
 * showing a no-connection banner when there is none. Link taps pass through
 * shouldOverrideUrlLoading: mailto links open an email chooser, a few social sites open in an
 * outside app, and other links load in place. With no network, a dialog is shown and navigation is
 * blocked. The back key steps back through WebView history except on the start page.
 */
package com.zalretro.gibsonguitartuner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

public class WebActivity extends BaseActivity {
   /**
    * The back-key logic compares this exact string with the WebView's current URL.
    */
   private static final String WEB_URL = "http://www.tunerapp.example/mobileapp/";

   private WebView webView;
   private boolean siteHasLoaded;
   private ImageView noConnectionBanner;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.web);
      
      // Set the banner image according to screen size
      noConnectionBanner = (ImageView) findViewById(R.id.web_access_denied);
      DisplayMetrics dm = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(dm);
      // The banner image is chosen by display height in pixels; shorter screens keep the layout's
      // default image.
      if (dm.heightPixels >= 569) {
     	 noConnectionBanner.setImageResource(R.drawable.access_denied_v2_854);
      } else if (dm.heightPixels >= 533) {
    	 noConnectionBanner.setImageResource(R.drawable.access_denied_v2_800);
      }
      
      webView = (WebView)findViewById(R.id.web_view);
      webView.getSettings().setJavaScriptEnabled(true);
      webView.setWebViewClient(new WebViewClient() {
         @Override
         public void onPageFinished(WebView view, String url) {
            // The loading indicator is shown from the start of each page load until that page
            // finishes.
            showLoadingIndicator(false);
         }
         @Override
         public void onPageStarted(WebView view, String url, Bitmap favicon) {
            showLoadingIndicator(true);
         }
         @Override
         public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean intercepted = false;
            if (NetworkStatus.connectedToNetwork(WebActivity.this)) {
               if (url.startsWith("mailto")) {
                  // The recipient is everything after the first colon of the link.
                  String email = url.substring(url.indexOf(":") + 1);
                  String emailTitle = getResources().getString(R.string.email_chooser_title);
                  Intent emailIntent = new Intent(Intent.ACTION_SEND);
                  emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
                  emailIntent.setType("message/rfc822");
                  startActivity(Intent.createChooser(emailIntent, emailTitle));
                  view.reload();
                  intercepted = true;
               } else if (url.contains("youtube.com") || url.contains("facebook.com") || url.contains("twitter.com")) {
                  Uri uri = Uri.parse(url);
                  Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                  startActivity(intent);
                  intercepted = true;
               }
            } else {
               showOopsDialog(R.string.needNetworkForLink);
               intercepted = true;
            }
            // Returning false lets the WebView load the URL itself.
            return intercepted;
         }
      });
   }
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean handled = false;
      // Back is consumed only when off the start page with history behind; otherwise the default
      // handling runs.
      if (keyCode == KeyEvent.KEYCODE_BACK)
         if (!WEB_URL.equals(webView.getUrl()) && webView.canGoBack()) {
            webView.goBack();
            handled = true;
         } else
            handled = super.onKeyDown(keyCode, event);
      return handled;
   }
   @Override
   protected void onResume() {
      super.onResume();
      if (NetworkStatus.connectedToNetwork(this)) {
         // The flag is set only after a connected load, so a first resume while offline leaves it
         // false and the site loads on the next connected resume, while later resumes do not
         // reload it.
         if (!siteHasLoaded) {
            webView.loadUrl(WEB_URL);
            siteHasLoaded = true;
         }
         showNoConnectionBanner(false);
      } else
         showNoConnectionBanner(true);
   }
   /**
    * INVISIBLE hides a view but keeps its layout space, so switching between the two does not
    * shift the layout.
    */
   private void showNoConnectionBanner(boolean show) {
      if (show) {
         webView.setVisibility(View.INVISIBLE);
         noConnectionBanner.setVisibility(View.VISIBLE);
      } else {
         webView.setVisibility(View.VISIBLE);
         noConnectionBanner.setVisibility(View.INVISIBLE);
      }
   }
}
