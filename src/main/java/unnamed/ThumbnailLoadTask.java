/*
 * One AsyncTask per thumbnail. The background step reads a frame from the file at path, and the
 * main-thread step shows it in the given ImageView and hides the spinner. Equality and hash use
 * only id and path, so a set of tasks holds one per video however often the same cell is bound.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * Reads a frame of one video off the main thread, shows it and hides the cell's spinner. Tasks for
 * the same video are equal.
 */
public class ThumbnailLoadTask extends AsyncTask<Void, Void, Bitmap> {

    private final ImageView imageView;
    private final ProgressBar progressBar;
    private final String path;
    private final long id;

    public ThumbnailLoadTask(Context context, ImageView imageView, ProgressBar progressBar, String path, long id) {
        this.imageView = imageView;
        this.progressBar = progressBar;
        this.path = path;
        this.id = id;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            // Not a readable video: the cell keeps its plain background.
            return null;
        } finally {
            try {
                // Released in finally, so the retriever is freed on every path. An error from
                // release is swallowed so it cannot replace the frame or the null being returned.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        // Hidden even when no frame was read, so a failed load never leaves the spinner running.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ThumbnailLoadTask)) {
            return false;
        }
        ThumbnailLoadTask task = (ThumbnailLoadTask) other;
        return id == task.id && path.equals(task.path);
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32)) * 31 + path.hashCode();
    }
}
