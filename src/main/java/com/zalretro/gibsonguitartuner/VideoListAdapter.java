/*
 * Binds VideoDescriptors to list rows, each a LinearLayout that wraps the inflated resId layout.
 * The handler is passed in so thumbnail loaders can post view updates back to the thread that owns
 * it.
 */
package com.zalretro.gibsonguitartuner;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class VideoListAdapter extends ArrayAdapter<VideoDescriptor> {
   private int resId;
   private Handler handler;
   
   public VideoListAdapter(Context ctx, int resId, List<VideoDescriptor> data, Handler h) {
      super(ctx, resId, data);
      this.resId = resId;
      this.handler = h;
   }
   
   public Handler getHandler() {
      return handler;
   }

   @Override
   public View getView(int pos, View view, ViewGroup parent) {
      VideoDescriptor video = getItem(pos);
      LinearLayout videoView = null;
      // Recycled views are cast straight to LinearLayout, so this relies on every row view coming
      // from this method.
      if (view == null) {
         videoView = new LinearLayout(getContext());
         LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         vi.inflate(resId, videoView, true);
      } else
         videoView = (LinearLayout)view;

      // The first row gets the head background, the last the foot, and the rest the mid; with a
      // single item, position 0 is checked first, so it gets the head.
      if (pos == 0) {
         videoView.setBackgroundResource(R.drawable.lesson_video_bg_head);
      } else if (pos == (this.getCount() - 1)) {
         videoView.setBackgroundResource(R.drawable.lesson_video_bg_foot);
      } else {
         videoView.setBackgroundResource(R.drawable.lesson_video_bg_mid);
      }
      
      ImageView thumb = (ImageView)videoView.findViewById(R.id.lesson_video_thumbnail);
      TextView title = (TextView)videoView.findViewById(R.id.lesson_video_title);
      TextView desc = (TextView)videoView.findViewById(R.id.lesson_video_description);
      // The thumbnail may arrive later; its loader then refreshes the list through this adapter.
      video.loadThumbInto(thumb, getContext(), this);
      title.setText(video.title);
      desc.setText(video.description);
      
      return videoView;
   }
}
