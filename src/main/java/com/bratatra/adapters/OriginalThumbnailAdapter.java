/*
 * Supplies list items that each show the thumbnail of one OriginalPicture record, decoded from
 * external storage and rotated by its EXIF orientation. The image path is built from the record's
 * panoramic info id and picture id. Each inflated view keeps a holder in its tag, so a recycled
 * view skips the findViewById lookup. updateList swaps in a new backing list and triggers a
 * redraw.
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

import com.bratatra.dao.OriginalPicture;
import com.bratatra.library.R;
import com.bratatra.util.Constants;
import com.bratatra.util.Utils;

import java.io.File;
import java.util.List;

public class OriginalThumbnailAdapter extends BaseAdapter {

    private Context context;
    private List<OriginalPicture> data;

    /**
     * One per images item, keeps the views of the item
     */
    static class ThumbnailHolder {
        public ImageView thumbnail = null;
    }

    public OriginalThumbnailAdapter(Activity act, List<OriginalPicture> data) {
        this.context = act;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the OriginalPicture; callers needing the record must
        // index their own list.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show up after the next
     * notify.
     */
    public void updateList(List<OriginalPicture> data){
        this.data = data;
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ThumbnailHolder holder;
        if (convertView == null) {

            holder = new ThumbnailHolder();

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.originals_list_item, null);

            holder.thumbnail = (ImageView) convertView
                    .findViewById(R.id.list_item_image);

            convertView.setTag(holder);
        } else {
            holder = (ThumbnailHolder) convertView.getTag();
        }

        // A null entry skips binding, so a recycled view keeps the image it showed before.
        if (data.get(position) != null) {

            OriginalPicture img = data.get(position);

            // For panoramic info id "p1" and picture id "x" this gives
            // CYGLO_GALLERY/p1/ORIGINAL_FOLDER/THUMBNAIL_FOLDER/x.jpg, each part joined by the
            // platform separator.
            String path = Constants.CYGLO_GALLERY + File.separator + img.getPanoramicInfoId()
                    + File.separator + Constants.ORIGINAL_FOLDER + File.separator
                    + Constants.THUMBNAIL_FOLDER + File.separator + img.getPictureId() + ".jpg";

            // display the thumbnail from the external storage
            Bitmap b = BitmapFactory.decodeFile(path);

            // decodeFile returns null for a missing or unreadable file; the view is then cleared.
            if (b != null) {
                // The angle is read from the EXIF data of the same file that was just decoded.
                holder.thumbnail.setImageBitmap(Utils.rotateBitmap(b, Utils.getExifOrientationAngle(path)));
            } else {
                holder.thumbnail.setImageBitmap(null);
            }

        }

        return convertView;
    }

}
