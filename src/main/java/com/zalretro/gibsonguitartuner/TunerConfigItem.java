/*
 * Represents one row of the tuner config list: its name, a group id telling which kind of row it
 * is, selection, enabled and toggle flags, and for tuning rows the tuning it stands for. The
 * fields are public and changed in place, and the set methods push that state into a row view
 * through known child ids.
 */
package com.zalretro.gibsonguitartuner;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class TunerConfigItem {
	/**
	 * Group ids 0 to 3 are also used as list view types, so GROUP_COUNT must stay one more than
	 * the largest id.
	 */
	public static final int GROUP_HEADER = 0;
	public static final int GROUP_CHROMATIC = 1;
	public static final int GROUP_SIMPLE = 2;
	public static final int GROUP_TUNING = 3;
	public static final int GROUP_COUNT = 4;
	public static final String NAME_CHROMATIC = "Chromatic";
	public static final String NAME_SIMPLE = "Simple";
	
   private static final int TEXT_ENABLED = Color.rgb(245, 230, 201);
   private static final int TEXT_DISABLED = Color.GRAY;

   public String name;
   public boolean isEnabled;
   public boolean isToggled; // applicable only in simple mode
   public boolean isSelected;
   public TunerActivity.Tuning tuning;
   public int groupId;
   
   /**
    * Header rows are never selected, but they are still created enabled through the three-argument
    * path.
    */
   public TunerConfigItem(String name) {
      this(name, GROUP_HEADER, false);
   }
   
   /**
    * Rows made this way are always enabled.
    */
   public TunerConfigItem(String name, int groupId, boolean isSelected) {
      this(name, groupId, isSelected, true);
   }
   
   public TunerConfigItem(String name, int groupId, boolean isSelected, TunerActivity.Tuning tuning) {
      this(name, groupId, isSelected, true);
      this.tuning = tuning;
   }
   
   public TunerConfigItem(String name, int groupId, boolean isSelected, boolean isEnabled) {
      this.name = name;
      this.isSelected = isSelected;
      this.isEnabled = isEnabled;
      this.groupId = groupId;
   }
   
   /**
    * Simple rows pick one of four switch images from isToggled and isSelected plus a check mark;
    * other non-header rows get a check whose image depends on isEnabled; header views are left
    * untouched. For example, toggled but not selected shows btn_switch_on_disabled.
    */
   public void setIcon(View v) {
      if (isSimpleMode()) {
         ImageView playNotesSwitch = (ImageView)v.findViewById(R.id.playnotes_switch);
         playNotesSwitch.setImageResource(isToggled ?
                                          (isSelected ? R.drawable.btn_switch_on_enabled :
                                           R.drawable.btn_switch_on_disabled) :
                                          (isSelected ?
                                           R.drawable.btn_switch_off_enabled :
                                           R.drawable.btn_switch_off_disabled));
         ImageView checked = (ImageView)v.findViewById(R.id.cat_item_checked);
         // Resource 0 clears the image, so unselected rows show no check.
         checked.setImageResource(isSelected ? 
                                  R.drawable.icon_check_enabled : 0);
      } else if (!isHeader()) {
   		ImageView checked = (ImageView)v.findViewById(R.id.cat_item_checked);
   		checked.setImageResource(isSelected ?
   					(isEnabled ? 
   							R.drawable.icon_check_enabled :
   							R.drawable.icon_check_disabled) : 0);
      }
   }
   
   public boolean isChromaticMode() {
   	return groupId == GROUP_CHROMATIC;
   }
   
   public boolean isHeader() {
      return groupId == GROUP_HEADER;
   }
   
   public boolean isSimpleMode() {
   	return groupId == GROUP_SIMPLE;
   }
   
   public boolean isTuning() {
   	return groupId == GROUP_TUNING;
   }
   
   /**
    * This is an identity test against the shared instance, so another header with the same name
    * does not match.
    */
   public boolean isTuningHeader() {
      return this == TunerConfigAdapter.TUNING_HEADER_ITEM;
   }
   
   /**
    * Called for every group, headers included, so each row layout must contain cat_item_name.
    */
   public void setText(View v) {
      TextView itemName = (TextView)v.findViewById(R.id.cat_item_name);
      itemName.setText(name);
   }
   
   public void setTextColor(View v) {
      if (v != null) {
         // The simple row colours its playnotes_label by isSelected, while all other rows colour
         // their name by isEnabled.
         if (isSimpleMode()) {
            TextView itemName = (TextView)v.findViewById(R.id.playnotes_label);
            itemName.setTextColor(isSelected ? TEXT_ENABLED : TEXT_DISABLED);
         } else {
            TextView itemName = (TextView)v.findViewById(R.id.cat_item_name);
            itemName.setTextColor(isEnabled ? TEXT_ENABLED : TEXT_DISABLED);
         }
      }
   }
}
