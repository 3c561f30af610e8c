/*
 * Exercises the lessons tab against stub server files under stubs/www: the banner, the sorted
 * video feed with its thumbnails, opening a lesson, and the offline and failure paths. Every test
 * calls open, which sets the screen field that the @After method closes. Tests that break a stub
 * by overwriting or moving it put it back in a finally block, so later tests see the original.
 */
package com.zalretro.gibsonguitartuner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LessonsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private TabScreen screen;
    private LessonsActivity lessons;

    @After
    public void close() {
        screen.close();
    }

    private void open() throws InterruptedException {
        screen = new TabScreen();
        lessons = screen.open(TabScreen.LESSONS);
        TabScreen.join(LessonsActivity.class);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private WebView banner() {
        return (WebView) lessons.findViewById(R.id.lessons_banner);
    }

    private ListView list() {
        return (ListView) lessons.findViewById(R.id.lesson_video_list);
    }

    /** The row's thumbnail, once its bitmap has arrived (5 s at the most). */
    private ImageView loadedThumbnail(int row) throws InterruptedException {
        // Polls every 100 ms, at most 50 times, until the placeholder has been replaced by a
        // BitmapDrawable; after about 5 s the view is returned as it is.
        ImageView thumb = (ImageView) list().getChildAt(row).findViewById(R.id.lesson_video_thumbnail);
        for (int i = 0; i < 50 && !(thumb.getDrawable() instanceof BitmapDrawable); i++)
            TabScreen.waitFor(100);
        return thumb;
    }

    @Test
    public void onlineTheBannerAndTheSortedFeedLoadWithThumbnailsAndALessonOpensInYouTube() throws Exception {
        open();
        assertEquals("http://www.tuner-vendor.example/iphone/banner.html", shadowOf(banner()).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, lessons.findViewById(R.id.progress_indicator).getVisibility());
        assertEquals(View.VISIBLE, list().getVisibility());
        // The adapter holds two rows besides the lessons. The lessons sit at positions 1 to 3,
        // which is why titles are read from child i + 1.
        assertEquals(3, list().getAdapter().getCount() - 2);

        String[] titles = { "Your First Chords: Here's How", "Tuning Up", "Bonus: Care for Your Guitar" };
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], text(list().getChildAt(i + 1), R.id.lesson_video_title));
        assertEquals("A, D and E in ten minutes.", text(list().getChildAt(1), R.id.lesson_video_description));

        // The decoded stub bitmap's width, showing the fetched image reached the row.
        assertEquals(80, ((BitmapDrawable) loadedThumbnail(1).getDrawable()).getBitmap().getWidth());

        list().performItemClick(list().getChildAt(1), 1, 0);
        Intent youtube = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, youtube.getAction());
        assertEquals("vnd.youtube:firstCh1", youtube.getDataString());
        // From here the shadow application starts only intents that some activity resolves. The
        // second lesson therefore finds no YouTube handler and shows the toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        list().performItemClick(list().getChildAt(2), 2, 0);
        assertEquals(app.getString(R.string.no_youtube_msg), ShadowToast.getTextOfLatestToast());

        // Offline, the same tap shows the needs-network dialog instead.
        TabScreen.goOffline();
        list().performItemClick(list().getChildAt(2), 2, 0);
        assertEquals(app.getString(R.string.needNetworkForLesson),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void bannerLinksOpenInTheBrowserOrTheOopsDialogOffline() throws Exception {
        open();
        String link = "http://www.tunerapp.example/mobileapp/";
        // true means the app handled the link itself, here by starting an intent whose data is the
        // link. The false for about:blank leaves the WebView to load that page.
        assertTrue(shadowOf(banner()).getWebViewClient().shouldOverrideUrlLoading(banner(), link));
        assertEquals(link, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertFalse(shadowOf(banner()).getWebViewClient().shouldOverrideUrlLoading(banner(), "about:blank"));

        // A finished page load is what makes the banner visible.
        shadowOf(banner()).getWebViewClient().onPageFinished(banner(), link);
        assertEquals(View.VISIBLE, banner().getVisibility());

        TabScreen.goOffline();
        assertTrue(shadowOf(banner()).getWebViewClient().shouldOverrideUrlLoading(banner(), link));
        assertEquals(app.getString(R.string.needNetworkForLink),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void aThumbnailThatDoesNotDecodeKeepsTheLoadingImageAndIsNotFetchedOverAndOver() throws Exception {
        Path thumb = Paths.get("stubs/www/guitarapp/thumbs/care.png");
        byte[] image = Files.readAllBytes(thumb);
        Files.write(thumb, "not an image".getBytes());
        // A one-element array lets the anonymous observer count into a variable captured as final.
        int[] changes = { 0 };
        try {
            open();
            // Row 2's bitmap arriving shows that the thumbnail fetches have run; the broken file
            // belongs to row 3.
            loadedThumbnail(2);
            list().getAdapter().registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    changes[0]++;
                }
            });
            // One second in which any refetch of the broken thumbnail would notify the observer.
            for (int i = 0; i < 10; i++)
                TabScreen.waitFor(100);
        } finally {
            Files.write(thumb, image);
        }
        ImageView care = (ImageView) list().getChildAt(3).findViewById(R.id.lesson_video_thumbnail);
        assertEquals(R.drawable.video_thumb_lmg_loading, shadowOf(care.getDrawable()).getCreatedFromResId());
        assertEquals("no fetch after fetch", 0, changes[0]);
    }

    @Test
    public void aFailedLoadShowsTheErrorToastAndOfflineTheNoConnectionBannerShows() throws Exception {
        Path feed = Paths.get("stubs/www/guitarapp/xml/droid/videos.xml");
        Path away = feed.resolveSibling("videos.xml.away");
        // Moving the feed away makes the load fail; the finally block moves it back even if open
        // throws.
        Files.move(feed, away);
        try {
            open();
        } finally {
            Files.move(away, feed);
        }
        assertEquals(app.getString(R.string.lessonLoadError), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, lessons.findViewById(R.id.progress_indicator).getVisibility());

        TabScreen.goOffline();
        // The access-denied view shows only after the tab screen is paused and resumed while
        // offline.
        screen.main.pause().resume();
        assertEquals(View.VISIBLE, lessons.findViewById(R.id.lessons_access_denied).getVisibility());
        assertEquals(View.INVISIBLE, list().getVisibility());
    }
}
