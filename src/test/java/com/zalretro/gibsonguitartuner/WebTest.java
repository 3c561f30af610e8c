/*
 * Tests the web tab by opening it through TabScreen and calling the WebViewClient installed on its
 * WebView directly, as the WebView would. Page start and finish toggle the progress view. Each URL
 * override is checked through the Intent the application was asked to start. One test marks
 * networks disconnected before opening and checks the banner and dialogs. Another seeds the
 * WebView's history to check how Back walks it.
 */
package com.zalretro.gibsonguitartuner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
    /**
     * The page the tab loads first, and the prefix of the site's own links.
     */
    private static final String HOME = "http://www.tunerapp.example/mobileapp/";
    private final TabScreen screen = new TabScreen();
    private WebActivity web;
    private WebView page;

    @After
    public void close() {
        screen.close();
    }

    private WebViewClient open() {
        web = screen.open(TabScreen.WEB);
        page = (WebView) web.findViewById(R.id.web_view);
        return shadowOf(page).getWebViewClient();
    }

    private Intent started() {
        // Takes the oldest unread started intent, or null when there is none. Each check therefore
        // uses up one start.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private int shown(int id) {
        return web.findViewById(id).getVisibility();
    }

    private void back() {
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void onlineTheSiteLoadsAndItsLinksOpenWhereTheyBelong() {
        WebViewClient client = open();
        assertEquals(HOME, shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, shown(R.id.web_view));
        assertEquals(View.INVISIBLE, shown(R.id.web_access_denied));

        client.onPageStarted(page, HOME, null);
        assertEquals(View.VISIBLE, shown(R.id.progress_indicator));
        client.onPageFinished(page, HOME);
        assertEquals(View.INVISIBLE, shown(R.id.progress_indicator));

        // An email link is handled by the app as a chooser that wraps an email intent carrying the
        // address.
        assertTrue(client.shouldOverrideUrlLoading(page, "mailto:support@tunerapp.example"));
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(web.getString(R.string.email_chooser_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[] { "support@tunerapp.example" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Links to outside hosts go to ACTION_VIEW with the unchanged URL.
        for (String outside : new String[] { "http://www.youtube.com/watch?v=tuneUp01", "http://www.facebook.com/",
                "http://twitter.com/" }) {
            assertTrue(client.shouldOverrideUrlLoading(page, outside));
            Intent view = started();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(outside, view.getDataString());
        }
        // The site's own pages return false, so the WebView loads them itself and no intent
        // starts.
        assertFalse(client.shouldOverrideUrlLoading(page, HOME + "news.html"));
        assertNull(started());
    }

    @Test
    public void offlineTheBannerAndTheOopsDialogShowAndBackAsksToQuit() {
        // Runs before open, so the activity already sees no connection when it is created.
        TabScreen.goOffline();
        WebViewClient client = open();
        assertNull(shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, shown(R.id.web_access_denied));
        assertEquals(View.INVISIBLE, shown(R.id.web_view));
        back();
        assertTrue("nothing loaded: Back asks to quit", ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // While offline, even a link to the site is overridden and answered with a dialog.
        assertTrue(client.shouldOverrideUrlLoading(page, HOME + "news.html"));
        assertEquals(web.getString(R.string.needNetworkForLink),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void backGoesBackInThePageHistoryThenAsksToQuitOnTheHomePage() {
        open();
        // The user follows a link: the WebView's stand-in records the page in its history.
        shadowOf(page).pushEntryToHistory(HOME);
        shadowOf(page).pushEntryToHistory(HOME + "news.html");
        assertEquals(HOME + "news.html", page.getUrl());
        // The first Back steps through the history without a dialog. On the home page the next
        // Back asks to quit.
        back();
        assertEquals(HOME, page.getUrl());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        back();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
