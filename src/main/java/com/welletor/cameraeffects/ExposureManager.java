/*
 * Builds a fixed list of three exposure choices (auto, locked and locked at start) as EffectItem
 * entries with IDs and priorities 0 to 2, display text from string resources, empty keys and no
 * drawables.
 */
package com.welletor.cameraeffects;

import android.content.Context;

import com.welletor.dmd_lib.EffectItem;
import com.welletor.panorama2xdemo.R;

import java.util.ArrayList;
import java.util.List;

public class ExposureManager 
{
	private Context mContext;
	private List<EffectItem> mListExposureItems;

	public ExposureManager(Context context)
	{
		mContext = context;
		
		mListExposureItems = new ArrayList<EffectItem>();
		
		mListExposureItems.add(new EffectItem(0, "", mContext.getString(R.string.exp_auto), null, null, 0));
		mListExposureItems.add(new EffectItem(1, "", mContext.getString(R.string.exp_locked), null, null, 1));
		mListExposureItems.add(new EffectItem(2, "", mContext.getString(R.string.exp_locked_start), null, null, 2));
	}
	
	public List<EffectItem> getListExposureItems()
	{
		// Returns the stored list itself, so changes a caller makes show up in later calls.
		return mListExposureItems;
	}
	
}
