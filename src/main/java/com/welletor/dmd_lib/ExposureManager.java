/*
 * Builds a fixed list of three exposure options, with ids and values 0, 1 and 2, empty keys and
 * labels from string resources. The getter returns that same list instance.
 */
package com.welletor.dmd_lib;

import android.content.Context;

import com.welletor.pano_library.R;

import java.util.ArrayList;
import java.util.List;

class ExposureManager {

    private Context mContext;
    private List<EffectItem> mListExposureItems;

    public ExposureManager(Context con) {
        mContext = con;
        mListExposureItems = new ArrayList<EffectItem>();

        mListExposureItems.add(new EffectItem(0, "", mContext.getString(R.string.exp_auto), null, null, 0));
        mListExposureItems.add(new EffectItem(1, "", mContext.getString(R.string.exp_locked), null, null, 1));
        mListExposureItems.add(new EffectItem(2, "", mContext.getString(R.string.exp_locked_start), null, null, 2));
    }

    public List<EffectItem> getListExposureItems() {
        return mListExposureItems;
    }
}
