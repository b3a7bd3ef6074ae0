/*
 * Adapts a list of BucketInfo to ListView rows, inflating row_bucket for new rows and reusing
 * recycled ones. Row ids are positions, so an id names a place in the current list, not a folder.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import prinenor.apps.popupplayer.popupvideoplayer.R;

/**
 * The folder list: a row shows the folder's name and its number of videos.
 */
public class BucketAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private List<BucketInfo> buckets = new ArrayList<BucketInfo>();

    public BucketAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setBuckets(List<BucketInfo> buckets) {
        // The given list is kept, not copied, so later changes to it show after the next notify. A
        // null list makes getCount throw.
        this.buckets = buckets;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return buckets.size();
    }

    @Override
    public BucketInfo getItem(int position) {
        return buckets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(R.layout.row_bucket, parent, false);
        // Both texts are set on every bind, so a recycled row never keeps the previous folder's
        // name or count.
        BucketInfo bucket = buckets.get(position);
        ((TextView) row.findViewById(R.id.bucket_name)).setText(bucket.getName());
        ((TextView) row.findViewById(R.id.bucket_count)).setText(String.valueOf(bucket.getVideoCount()));
        return row;
    }
}
