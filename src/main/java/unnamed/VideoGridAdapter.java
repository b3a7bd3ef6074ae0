/*
 * Adapts VideoItems to grid cells that reuse a ViewHolder kept in each cell's tag. Each bind
 * resets the cell to an empty image with a spinner and records the item in the holder. Unless
 * setScrolling(true) is in force, it also starts a ThumbnailLoadTask that fills the image and
 * hides the spinner.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import prinenor.apps.popupplayer.popupvideoplayer.R;

/**
 * The video grid: a cell is the video's thumbnail, with a spinner until it has loaded.
 */
public class VideoGridAdapter extends BaseAdapter {

    /**
     * Set as each cell's tag.
     */
    public static class ViewHolder {
        public ImageView thumbnail;
        public ProgressBar progress;
        /**
         * The video this cell currently shows, replaced on every bind so code holding the cell can
         * find its video.
         */
        public VideoItem item;
    }

    private final Context context;
    private final LayoutInflater inflater;
    private List<VideoItem> videos = new ArrayList<VideoItem>();
    private boolean scrolling;

    public VideoGridAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setVideos(List<VideoItem> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    /**
     * While scrolling, cells are bound without starting their thumbnail loads.
     */
    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public VideoItem getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are MediaStore ids, not positions, so an id follows the video rather than its place
        // in the list.
        return videos.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView;
        ViewHolder holder;
        if (cell == null) {
            cell = inflater.inflate(R.layout.cell_video, parent, false);
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) cell.findViewById(R.id.thumbnail);
            holder.progress = (ProgressBar) cell.findViewById(R.id.progress);
            cell.setTag(holder);
        } else {
            holder = (ViewHolder) cell.getTag();
        }
        holder.item = videos.get(position);
        // Cleared before any load starts, because a recycled cell still shows the previous video's
        // frame.
        holder.thumbnail.setImageDrawable(null);
        holder.progress.setVisibility(View.VISIBLE);
        if (!scrolling) {
            // Each bind while not scrolling starts a new task on this holder's views. Cells bound
            // while scrolling start none here and keep their spinner.
            new ThumbnailLoadTask(context, holder.thumbnail, holder.progress, holder.item.url, holder.item.getId()).execute();
        }
        return cell;
    }
}
