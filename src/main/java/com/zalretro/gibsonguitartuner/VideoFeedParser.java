/*
 * Parses an XML video feed into VideoDescriptors through Android's SAX element listeners. A single
 * mutable descriptor collects each child's text as that element ends. When a video element ends, a
 * clone is appended and the descriptor is reset, so list order follows document order. The input
 * is filtered byte by byte before UTF-8 decoding, and any parse or read failure is rethrown
 * unchecked.
 */
package com.zalretro.gibsonguitartuner;

import android.net.Uri;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class VideoFeedParser {
   private static final String VIDEOS = "videos";
   private static final String VIDEO = "video";
   private static final String TITLE = "title";
   private static final String URL = "videoUrl";
   private static final String ORDINAL = "ordinal";
   private static final String DESCRIPTION = "description";
   private static final String THUMB_URL = "thumbUrl";
   
   public static List<VideoDescriptor> parse(InputStream is) {
      // This one instance is reused for every video, and it is final so the listeners can capture
      // it.
      final VideoDescriptor currentVideo = new VideoDescriptor();
      final List<VideoDescriptor> videos = new ArrayList<VideoDescriptor>();
      RootElement root = new RootElement(VIDEOS);
      Element video = root.getChild(VIDEO);
      video.setEndElementListener(new EndElementListener() {
         @Override
         public void end() {
            // The clone is required because currentVideo is reused; adding it directly would fill
            // the list with the same object.
            videos.add(currentVideo.clone());
            // The next video starts empty, so a child it lacks is not taken from this one.
            currentVideo.videoUrl = currentVideo.title = currentVideo.description = currentVideo.thumbUrl = null;
            currentVideo.ordinal = 0;
         }
      });
      video.getChild(TITLE).setEndTextElementListener(new EndTextElementListener() {
         @Override
         public void end(String body) {
            currentVideo.title = body;
         }
      });
      video.getChild(URL).setEndTextElementListener(new EndTextElementListener() {
         @Override
         public void end(String body) {
            // Only the "v" query parameter is kept, not the whole URL; for "...watch?v=abc" this
            // stores "abc", and null when the parameter is absent.
            currentVideo.videoUrl = Uri.parse(body).getQueryParameter("v");
         }
      });
      video.getChild(DESCRIPTION).setEndTextElementListener(new EndTextElementListener() {
         @Override
         public void end(String body) {
            currentVideo.description = body;
         }
      });
      video.getChild(THUMB_URL).setEndTextElementListener(new EndTextElementListener() {
         @Override
         public void end(String body) {
            currentVideo.thumbUrl = body;
         }
      });
      video.getChild(ORDINAL).setEndTextElementListener(new EndTextElementListener() {
         @Override
         public void end(String body) {
            try {
               currentVideo.ordinal = Integer.parseInt(body);
            } catch (NumberFormatException nfe) {
               // An unreadable ordinal becomes the largest int, so that video sorts after all the
               // others.
               currentVideo.ordinal = Integer.MAX_VALUE;
            }
         }
      });
      try {
         Xml.parse(new ReplacingInputStream(is), Xml.Encoding.UTF_8, root.getContentHandler());
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
      return videos;
   }

   // Replaces the right single quote byte 0x92 with an apostrophe, where it is not part of a
   // UTF-8 character
   private static class ReplacingInputStream extends FilterInputStream {
      private int continuations; // bytes still owed to the UTF-8 character being read

      public ReplacingInputStream(InputStream in) {
         super(in);
      }

      /**
       * Bytes that follow a multi-byte lead byte pass unchanged; for example, lead byte 0xE2 sets
       * the count to 2, so the next two bytes of the form 10xxxxxx stay as they are even if one is
       * 0x92.
       */
      private int replace(int b) {
         if (continuations > 0 && (b & 0xC0) == 0x80) {
            continuations--;
            return b;
         }
         // The lead byte sets how many continuation bytes follow (3, 2 or 1), and any other byte
         // resets the count to 0.
         continuations = b >= 0xF0 ? 3 : b >= 0xE0 ? 2 : b >= 0xC0 ? 1 : 0;
         return b == 0x92 ? '\'' : b;
      }

      public int read() throws IOException {
         int b = super.read();
         // End of stream (-1) is passed through without touching the count.
         return b < 0 ? b : replace(b);
      }

      public int read(byte[] buffer, int offset, int length) throws IOException {
         // On end of stream, result is -1, so the loop does not run and -1 is returned.
         int result = in.read(buffer, offset, length);
         for (int i = offset; i < offset + result; i++)
            buffer[i] = (byte) replace(buffer[i] & 0xFF);
         return result;
      }
   }
}
