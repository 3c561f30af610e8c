/*
 * Feeds the chord list a fixed sequence of section headers and chords. A header is any Chord built
 * with only a name, so its imageId stays 0. getItemViewType sorts rows by that zero test, and
 * isEnabled lets only chord rows be clicked. getView inflates the matching layout and picks a
 * background from the neighbouring rows, so each run of chords between headers forms one grouped
 * block.
 */
package com.zalretro.gibsonguitartuner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalretro.gibsonguitartuner.ChordsActivity.Chord;

public class ChordListAdapter extends ArrayAdapter<Chord> {
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_CHORD = 1;
    private static final int VIEW_TYPE_COUNT = 2;
    /**
     * Order matters: each header must come before its chords, because getView picks backgrounds
     * from the imageId of the rows above and below. Each chord holds three image ids, which
     * Chord.imageIdFor chooses between by screen height.
     */
    private static final Chord[] CHORDS = { new Chord("Open Chords"),
            new Chord("A", R.drawable.a_480, R.drawable.a, R.drawable.a_854),
            new Chord("Am", R.drawable.am_480, R.drawable.am, R.drawable.am_854),
            new Chord("Am7", R.drawable.am7_480, R.drawable.am7, R.drawable.am7_854),
            new Chord("A7", R.drawable.a7_480, R.drawable.a7, R.drawable.a7_854),
            new Chord("Asus", R.drawable.asus_480, R.drawable.asus, R.drawable.asus_854),
            new Chord("B7", R.drawable.b7_480, R.drawable.b7, R.drawable.b7_854),
            new Chord("C", R.drawable.c_480, R.drawable.c, R.drawable.c_854),
            new Chord("C7", R.drawable.c7_480, R.drawable.c7, R.drawable.c7_854),
            new Chord("D", R.drawable.d_480, R.drawable.d, R.drawable.d_854),
            new Chord("Dm", R.drawable.dm_480, R.drawable.dm, R.drawable.dm_854),
            new Chord("Dm7", R.drawable.dm7_480, R.drawable.dm7, R.drawable.dm7_854),
            new Chord("D7", R.drawable.d7_480, R.drawable.d7, R.drawable.d7_854),
            new Chord("Dsus", R.drawable.dsus_480, R.drawable.dsus, R.drawable.dsus_854),
            new Chord("E", R.drawable.e_480, R.drawable.e, R.drawable.e_854),
            new Chord("Em", R.drawable.em_480, R.drawable.em, R.drawable.em_854),
            new Chord("Em7", R.drawable.em7_480, R.drawable.em7, R.drawable.em7_854),
            new Chord("E7", R.drawable.e7_480, R.drawable.e7, R.drawable.e7_854),
            new Chord("G", R.drawable.g_480, R.drawable.g, R.drawable.g_854),
            new Chord("G7", R.drawable.g7_480, R.drawable.g7, R.drawable.g7_854),
            
            new Chord("Barre Chords on the 5th String"),
            new Chord("B", R.drawable.b_root_5_480, R.drawable.b_root_5, R.drawable.b_root_5_854),
            new Chord("Bm", R.drawable.bm_root_5_480, R.drawable.bm_root_5, R.drawable.bm_root_5_854),
            new Chord("Bm7", R.drawable.bm7_root_5_480, R.drawable.bm7_root_5, R.drawable.bm7_root_5_854),
            new Chord("B7 (Root 5)", R.drawable.b7_root_5_480, R.drawable.b7_root_5, R.drawable.b7_root_5_854),
            new Chord("Bsus", R.drawable.bsus_root_5_480, R.drawable.bsus_root_5, R.drawable.bsus_root_5_854),
            
            new Chord("Barre Chords on the 6th String"),
            new Chord("F", R.drawable.f_root_6_480, R.drawable.f_root_6, R.drawable.f_root_6_854),
            new Chord("Fm", R.drawable.fm_root_6_480, R.drawable.fm_root_6, R.drawable.fm_root_6_854),
            new Chord("F7", R.drawable.f7_root_6_480, R.drawable.f7_root_6, R.drawable.f7_root_6_854),
            new Chord("Fm7", R.drawable.fm7_root_6_480, R.drawable.fm7_root_6, R.drawable.fm7_root_6_854),
            new Chord("Fsus", R.drawable.fsus_root_6_480, R.drawable.fsus_root_6, R.drawable.fsus_root_6_854) };

    /**
     * Field initializers run after the super constructor, so getContext already returns the
     * context passed in.
     */
    private final LayoutInflater vi = (LayoutInflater)getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    public ChordListAdapter(Context context) {
        super(context, R.id.cat_item_name, CHORDS);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the ListView ask isEnabled for each row, so header rows cannot be
        // tapped.
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        Chord chord = getItem(position);
        // Headers are recognised only by a zero imageId; for example, "Open Chords" was built with
        // the one-argument constructor, so it maps to VIEW_TYPE_HEADER.
        return chord.imageId == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_CHORD;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of distinct values getItemViewType returns, so the list recycles
        // header rows and chord rows in separate pools.
        return VIEW_TYPE_COUNT;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == VIEW_TYPE_CHORD;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Chord chord = getItem(position);
        View v = convertView;
        
        // A recycled convertView is of the same view type as this position, so it can be reused
        // without checking its layout.
        if (convertView == null) {
            int viewType = getItemViewType(position);

            switch (viewType) {
            case VIEW_TYPE_HEADER:
                v = vi.inflate(R.layout.list_header_item, null);
                break;
            default:
                v = vi.inflate(R.layout.chord_item, null);
                break;
            }
        }

        // Headers keep the background from their layout. Chords get head, mid or foot depending on
        // their neighbours: "A" at position 1 has a header above it and gets head, "Am" at 2 has
        // chords on both sides and gets mid, and "G7" at 19 has a header below it and gets foot.
        if (chord.imageId != 0) {
            if (position > 0 && position < getCount() - 1) {
                if (getItem(position - 1).imageId != 0 && getItem(position + 1).imageId != 0) {
                    v.setBackgroundResource(R.drawable.cat_background_mid);
                }
                else if (getItem(position - 1).imageId != 0 && getItem(position + 1).imageId == 0) {
                    v.setBackgroundResource(R.drawable.cat_background_foot);
                }
                else {
                    v.setBackgroundResource(R.drawable.cat_background_head);
                }
            }
            else {
                // Only one neighbour exists at the array's ends, so the last item ("Fsus") gets
                // foot.
                if (position == getCount() - 1) {
                    v.setBackgroundResource(R.drawable.cat_background_foot);
                }
                else {
                    v.setBackgroundResource(R.drawable.cat_background_head);
                }
            }
        }

        // Show the item's name
        TextView tvItem = (TextView)v.findViewById(R.id.cat_item_name);
        tvItem.setText(chord.name);

        return v;
    }

}
