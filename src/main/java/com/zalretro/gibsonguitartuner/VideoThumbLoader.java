/*
 * Fetches a video thumbnail on a new thread, then posts to the adapter's handler to show it and
 * refresh the list.
 */
package com.zalretro.gibsonguitartuner;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

class VideoThumbLoader {
   public void loadInto(final ImageView view, final VideoDescriptor video, final VideoListAdapter adapter) {
      Thread loader = new Thread(new Runnable() {
         @Override
         public void run() {
            // The view is updated only when a bitmap was actually decoded.
            if (loadThumb(video)) {
               adapter.getHandler().post(new Runnable() {
                  @Override
                  public void run() {
                     view.setImageBitmap(video.thumb);
                     // Refreshing the list rebinds every row, so each row picks up its cached
                     // thumbnail.
                     adapter.notifyDataSetChanged();
                  }
               });
            }
         }
      });
      loader.start();
   }
   
   private boolean loadThumb(VideoDescriptor video) {
      InputStream stream = null;
      try {
         URL url = new URL(video.thumbUrl);
         stream = url.openStream();
         video.thumb = BitmapFactory.decodeStream(stream);
      } catch (IOException e) {
         return false;
      } finally {
         try {
            // Catching Exception also covers a null stream when the URL could not be built or
            // opened.
            stream.close();
         } catch (Exception e) {
         }
         // Clearing the loader lets a later bind start a fresh fetch if this one failed.
         video.thumbLoader = null;
      }
      // BitmapFactory.decodeStream returns null for data it cannot decode, so that case also
      // counts as failure.
      return video.thumb != null;
   }
}
