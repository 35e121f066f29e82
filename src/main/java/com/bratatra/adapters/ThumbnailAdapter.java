/*
 * Supplies grid items that each show the thumbnail for one image id string, read from the gallery
 * root with no rotation. Views are recycled through a holder kept in each view's tag. addPost and
 * removeFirst edit the head of the shared list in place and refresh, while updateList replaces the
 * list entirely.
 */
package com.bratatra.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bratatra.library.R;
import com.bratatra.util.Constants;

import java.io.File;
import java.util.List;

/**
 * Displays the Thumbnails when they are loaded into the view.
 */
public class ThumbnailAdapter extends BaseAdapter {

    private Context context;
    /**
     * Shared with the caller, not copied; addPost and removeFirst change it in place, so it must
     * be a modifiable list.
     */
    private List<String> data;

    /**
     * Keeps the views of one item of the GridView
     */
    static class ThumbnailHolder {
        public ImageView thumbnail = null;
    }

    public ThumbnailAdapter(Activity act, List<String> data) {
        this.context = act;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the id string.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void updateList(List<String> data) {
        this.data = data;
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ThumbnailHolder holder;
        if (convertView == null) {

            holder = new ThumbnailHolder();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.images_list_item, null);

            holder.thumbnail = (ImageView) convertView
                    .findViewById(R.id.list_item_image);

            convertView.setTag(holder);
        } else {
            holder = (ThumbnailHolder) convertView.getTag();
        }

        // A null id skips binding, leaving a recycled view's earlier image in place.
        if (data.get(position) != null) {

            String imgId = data.get(position);

            // The id names both the folder and the file, so id "a1" gives
            // CYGLO_GALLERY/a1/THUMBNAIL_FOLDER/a1.jpg.
            String path = Constants.CYGLO_GALLERY + File.separator + imgId
                    + File.separator + Constants.THUMBNAIL_FOLDER + File.separator
                    + imgId + ".jpg";

            // display the thumbnail from the external storage
            Bitmap b = BitmapFactory.decodeFile(path);

            // No EXIF rotation here. A failed decode clears the recycled view's previous image.
            holder.thumbnail.setImageBitmap(b);

        }

        return convertView;
    }

    public void addPost(String imagePostId) {
        // Inserting at index 0 puts the new id first and shifts every other item down one
        // position.
        data.add(0, imagePostId);
        this.notifyDataSetChanged();
    }

    public void removeFirst() {
        // The guard avoids an IndexOutOfBoundsException on an empty list and skips a needless
        // refresh.
        if (!data.isEmpty()) {
            data.remove(0);
            this.notifyDataSetChanged();
        }
    }

}
