/*
 * Builds a fixed list of flash options keyed "off" and "torch", with labels from string resources,
 * and finds an option by its key.
 */
package com.welletor.dmd_lib;

import android.content.Context;

import com.welletor.pano_library.R;

import java.util.ArrayList;
import java.util.List;

class FlashManager {

    private Context mContext;
    private List<EffectItem> mListFlashItems;

    public FlashManager(Context con) {
        mContext = con;
        mListFlashItems = new ArrayList<EffectItem>();

        mListFlashItems.add(new EffectItem(0, "off", mContext.getString(R.string.flash_off), null, null, 0));
        mListFlashItems.add(new EffectItem(3, "torch", mContext.getString(R.string.flash_torch), null, null, 3));
    }

    public List<EffectItem> getListFlashItems() {
        return mListFlashItems;
    }

    /**
     * Scans in list order and returns the first item whose key equals the argument, or null when
     * none matches.
     */
    public EffectItem getFlashModeItem(String key) {
        EffectItem ei = null;
        for (EffectItem vei : mListFlashItems) {
            if (vei.getKey().equals(key)) {
                ei = vei;
                break;
            }
        }
        return ei;
    }
}
