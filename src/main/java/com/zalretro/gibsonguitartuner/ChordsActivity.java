/*
 * Shows the chord list and a chord detail page as two children of a ViewFlipper. Tapping a chord
 * fills the detail page with its name and a screen-sized diagram, then slides that page in. Back,
 * from the hardware key or the on-screen button, slides back to the list when the detail page is
 * showing, and otherwise falls through to BaseActivity's quit prompt. Screen height, read once in
 * onCreate, selects both the list background and the diagram size.
 */
package com.zalretro.gibsonguitartuner;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

public class ChordsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ViewFlipper flipper;
    private ListView listView;
    private ImageView chordImage;
    private TextView chordName;
    /**
     * Filled in onCreate and reused by onItemClick to pick the diagram size.
     */
    private DisplayMetrics metrics;

    public void onClick(View v) {
        // Sends the on-screen back button down the hardware back-key path; neither onKeyDown here
        // nor the one in BaseActivity reads the null event.
        onKeyDown(KeyEvent.KEYCODE_BACK, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chords);

        flipper = (ViewFlipper)findViewById(R.id.flipper);
        listView = (ListView)findViewById(R.id.chords_list);
        chordImage = (ImageView)findViewById(R.id.chord_image);
        chordName = (TextView)findViewById(R.id.chord_name);

        findViewById(R.id.btn_back).setOnClickListener(this);

        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View listFooter = inflater.inflate(R.layout.list_footer, null);
        // Passing false as the last argument keeps the footer from being selected or clicked.
        listView.addFooterView(listFooter, null, false);
        listView.setOnItemClickListener(this);
        listView.setAdapter(new ChordListAdapter(this));

        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Uses the same 569 and 533 pixel thresholds as Chord.imageIdFor; shorter screens keep the
        // layout's default background.
        if (metrics.heightPixels >= 569) {
            listView.setBackgroundResource(R.drawable.bg_piano_black_854);
        }
        else if (metrics.heightPixels >= 533) {
            listView.setBackgroundResource(R.drawable.bg_piano_black_800);
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Chord chord = (Chord)parent.getItemAtPosition(position);
        chordName.setText(chord.name);
        chordImage.setImageResource(chord.imageIdFor(metrics));

        flipper.setInAnimation(this, R.anim.slide_in_right);
        flipper.setOutAnimation(this, R.anim.slide_out_left);
        flipper.showNext();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            int displayedIndex = flipper.getDisplayedChild();

            // Child 1 is the detail page. On child 0 the key passes to BaseActivity, which shows
            // the quit dialog for back.
            if (displayedIndex == 1) {
                flipper.setInAnimation(this, R.anim.slide_in_left);
                flipper.setOutAnimation(this, R.anim.slide_out_right);
                flipper.showPrevious();
                handled = true;
            }
        }
        
        if (!handled) {
        	handled = super.onKeyDown(keyCode, event);
        }
        
        return handled;
    }

    /**
     * One list row: a constructor with only a name leaves all image ids at 0, which the adapter
     * treats as a header.
     */
    public static class Chord {
        public String name;
        public int imageId;
        public int imageIdMedium;
        public int imageIdLarge;

        Chord(String name) {
            this.name = name;
        }

        Chord(String name, int imageId, int imageIdMedium, int imageIdLarge) {
            this(name);
            this.imageId = imageId;
            this.imageIdMedium = imageIdMedium;
            this.imageIdLarge = imageIdLarge;
        }

        /**
         * For example, a height of 800 pixels returns imageIdMedium, 854 returns imageIdLarge, and
         * 480 returns imageId.
         */
        public int imageIdFor(DisplayMetrics metrics) {
            int chordImageId = 0;

            if (metrics.heightPixels >= 569) {
                chordImageId = imageIdLarge;
            }
            else if (metrics.heightPixels >= 533) {
                chordImageId = imageIdMedium;
            }
            else {
                chordImageId = imageId;
            }

            return chordImageId;
        }
    }
}
