/*
 * Builds the white-balance choices, each keyed by a Camera.Parameters white-balance string, with
 * text, an icon and an image from resources and with IDs and priorities 1 to 5 in list order. A
 * separate locked item, with ID and priority 0, shares the auto key but stays outside the list.
 * Because of that, getWBItem never returns it, and a lookup of the auto key yields the list entry
 * with ID 1. All resources are loaded once, in the constructor.
 */
package com.welletor.dmd_lib;

import android.content.Context;
import android.hardware.Camera;

import com.welletor.pano_library.R;

import java.util.ArrayList;
import java.util.List;

public class WBManager 
{
	private Context mContext;
	private List<EffectItem> mListWBItems;
	/**
	 * Returned only by getLockedWBItem and never reached by the key lookup.
	 */
	private EffectItem mLockedWBItem;

	public WBManager(Context context)
	{
		mContext = context;
		
		mLockedWBItem = new EffectItem(0, Camera.Parameters.WHITE_BALANCE_AUTO, 
				mContext.getString(R.string.wb_locked_start), 
				mContext.getResources().getDrawable(R.drawable.ic_menuselect_wb_locked), 
				mContext.getResources().getDrawable(R.drawable.wb_locked2), 0);

		mListWBItems = new ArrayList<EffectItem>();
		
		mListWBItems.add(new EffectItem(1, Camera.Parameters.WHITE_BALANCE_AUTO, mContext.getString(R.string.wb_auto), 
				mContext.getResources().getDrawable(R.drawable.ic_menuselect_wb_auto), 
				mContext.getResources().getDrawable(R.drawable.wb_auto2), 1));
		
		mListWBItems.add(new EffectItem(2, Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT, mContext.getString(R.string.wb_cloudy_daylight),
				mContext.getResources().getDrawable(R.drawable.ic_menuselect_wb_cloudy),
				mContext.getResources().getDrawable(R.drawable.wb_cloudy2),2));
		
		mListWBItems.add(new EffectItem(3, Camera.Parameters.WHITE_BALANCE_DAYLIGHT, mContext.getString(R.string.wb_daylight),
				mContext.getResources().getDrawable(R.drawable.ic_menuselect_wb_daylight), 
				mContext.getResources().getDrawable(R.drawable.wb_daylight2),3));
		
		mListWBItems.add(new EffectItem(4, Camera.Parameters.WHITE_BALANCE_FLUORESCENT, mContext.getString(R.string.wb_fluorescent),
				mContext.getResources().getDrawable(R.drawable.ic_menuselect_wb_fluorescent), 
				mContext.getResources().getDrawable(R.drawable.wb_fluorescent2),4));
		
		mListWBItems.add(new EffectItem(5, Camera.Parameters.WHITE_BALANCE_INCANDESCENT, mContext.getString(R.string.wb_incandescent),
				mContext.getResources().getDrawable(R.drawable.ic_menuselect_wb_incandescent), 
				mContext.getResources().getDrawable(R.drawable.wb_incandescent2),5));
		
		
	}
	
	public EffectItem getLockedWBItem()
	{
		return mLockedWBItem;
	}
	
	/**
	 * Linear scan that returns the first item whose key equals the argument. It returns null when
	 * no key matches, including for a null argument, since each stored key is a platform constant
	 * compared with equals.
	 */
	public EffectItem getWBItem(String key)
	{
		for (EffectItem item : mListWBItems)
		{
			if (item.getKey().equals(key))
				return item;
		}
		return null;
	}
	
	
}
