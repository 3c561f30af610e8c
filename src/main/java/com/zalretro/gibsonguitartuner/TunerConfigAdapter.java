/*
 * Supplies the fixed, sectioned list behind the tuner config screen: a "Type" header, the
 * chromatic and simple rows, a "Tunings" header, then one row per entry of TunerActivity.TUNINGS.
 * The rows are built once in a static block and shared by every adapter instance, so selection
 * flags changed on them persist and are what getSelectedTuning reads. getView picks a layout by
 * the row's group and a background by where the row sits between headers, then lets the item fill
 * in its text, colour and icon.
 */
package com.zalretro.gibsonguitartuner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

// Adapter functions as the data model behind the tuner config screen,
// providing raw data to the screen
public class TunerConfigAdapter extends ArrayAdapter<TunerConfigItem> {
   public static final TunerConfigItem CHROMATIC_ITEM = new TunerConfigItem(TunerConfigItem.NAME_CHROMATIC, TunerConfigItem.GROUP_CHROMATIC, true);
   public static final TunerConfigItem SIMPLE_ITEM = new TunerConfigItem(TunerConfigItem.NAME_SIMPLE, TunerConfigItem.GROUP_SIMPLE, false);
   protected static final TunerConfigItem TUNING_HEADER_ITEM = new TunerConfigItem("Tunings");

   private static final TunerConfigItem[] TUNING_ITEMS = new TunerConfigItem[TunerActivity.TUNINGS.length];
   /**
    * The four extra slots hold the two header rows and the two mode rows.
    */
   private static final TunerConfigItem[] ITEMS = new TunerConfigItem[TUNING_ITEMS.length + 4];
   static {
      int i = 0;
      // The post-increment test is true only on the first pass, so only the first tuning starts
      // selected; with three tunings the flags are true, false, false.
      for (TunerActivity.Tuning t : TunerActivity.TUNINGS)
         TUNING_ITEMS[i] = new TunerConfigItem(t.name, TunerConfigItem.GROUP_TUNING, i++ == 0, t);

      ITEMS[0] = new TunerConfigItem("Type");
      ITEMS[1] = CHROMATIC_ITEM;
      ITEMS[2] = SIMPLE_ITEM;
      ITEMS[3] = TUNING_HEADER_ITEM;
      // Tuning k therefore sits at list position k + 4.
      System.arraycopy(TUNING_ITEMS, 0, ITEMS, 4, TUNING_ITEMS.length);
   }
   
   private final LayoutInflater vi;
   
   public TunerConfigAdapter(Context ctx) {
      super(ctx, R.id.cat_item_name, ITEMS);
      vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   }
   
   @Override
   public boolean areAllItemsEnabled() {
      // Returning false makes the list ask isEnabled for each row, which is how header rows become
      // unclickable.
      return false;
   }

   
   @Override
	public int getItemViewType(int position) {
		// The group id doubles as the view type, so every group id must stay below
		// getViewTypeCount.
		return getItem(position).groupId;
	}

	@Override
	public int getViewTypeCount() {
		return TunerConfigItem.GROUP_COUNT;
	}
   
   @Override
   public boolean isEnabled(int position) {
      return !getItem(position).isHeader();
   }

   /**
    * Scans only the tuning rows and returns the first one selected; if none is selected, it falls
    * back to the first tuning.
    */
   public static TunerActivity.Tuning getSelectedTuning() {
      for (TunerConfigItem option : TUNING_ITEMS)
         if (option.isSelected)
            return option.tuning;
      return TUNING_ITEMS[0].tuning;
   }
   
   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      TunerConfigItem item = getItem(position);
      View view = null;
      // A recycled view always carries the layout for this row's group, because view types equal
      // groups.
      if (convertView == null) {
      	switch (getItemViewType(position)) {
      	case TunerConfigItem.GROUP_HEADER:
      		view = vi.inflate(R.layout.list_header_item, null);
      		break;
      	case TunerConfigItem.GROUP_SIMPLE:
      		view = vi.inflate(R.layout.tuner_config_simple_item, null);
      		break;
      	default:
      		view = vi.inflate(R.layout.tuner_config_item, null);
      		break;
      	}
      } else
         view = convertView;
      
      if (!item.isHeader()) {
      	if (item.isChromaticMode()) {
      		view.setBackgroundResource(R.drawable.cat_background_head);
      	} else if (item.isSimpleMode()) {
      		view.setBackgroundResource(R.drawable.cat_simple_background);
      	} else if (position < getCount() - 1) {
      		if (getItem(position-1).isHeader() || getItem(position+1).isHeader()) {
      			if (getItem(position-1).isHeader() || !getItem(position+1).isHeader()) {
      				view.setBackgroundResource(R.drawable.cat_background_head);
      			} else {
      				view.setBackgroundResource(R.drawable.cat_background_foot);
      			}
      		} else {
      			view.setBackgroundResource(R.drawable.cat_background_mid);
      		}
      	} else {
      		view.setBackgroundResource(R.drawable.cat_background_foot);
      	}
      }
      
      // These run on every call, so a recycled view never keeps the previous row's text, colour or
      // icon.
      item.setText(view);
      item.setTextColor(view);
      item.setIcon(view);
      
      return view;
   }
}
