/*
 * Holds one video's feed fields, its thumbnail once fetched, and the loader currently fetching it;
 * descriptors order by ordinal.
 */
package com.zalretro.gibsonguitartuner;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class VideoDescriptor implements Comparable<VideoDescriptor>, Cloneable {
   public String videoUrl;
   public String title;
   public String description;
   public String thumbUrl;
   public Bitmap thumb;
   public VideoThumbLoader thumbLoader;
   public int ordinal;

   @Override
   public int compareTo(VideoDescriptor v) {
      // Explicit comparison rather than subtraction, so an ordinal of Integer.MAX_VALUE cannot
      // overflow the result.
      return ordinal == v.ordinal ? 0 : ordinal < v.ordinal ? -1 : 1;
   }

   @Override
   public VideoDescriptor clone() {
      VideoDescriptor copy = null;
      try {
         // Object.clone copies fields shallowly, so the copy shares the bitmap and loader
         // references.
         copy = (VideoDescriptor)super.clone();
      } catch (CloneNotSupportedException cnse) {

      }
      return copy;
   }

   /**
    * Starts a loader only while none is running and shows a placeholder meanwhile; the loader
    * clears thumbLoader when it ends, so a failed fetch is tried again the next time the row is
    * bound.
    */
   public void loadThumbInto(ImageView view, Context ctx, VideoListAdapter adapter) {
      if (thumb == null) {
         if (thumbLoader == null) {
            thumbLoader = new VideoThumbLoader();
            thumbLoader.loadInto(view, this, adapter);
         }
         view.setImageResource(R.drawable.video_thumb_lmg_loading);
      } else
         view.setImageBitmap(thumb);
   }
}
