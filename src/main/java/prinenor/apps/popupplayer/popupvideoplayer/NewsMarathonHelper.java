/*
 * Application class holding static video lists and the current video URL, shared across all
 * screens.
 */
package prinenor.apps.popupplayer.popupvideoplayer;

import android.app.Application;

import java.util.ArrayList;

import unnamed.VideoItem;

public class NewsMarathonHelper extends Application {

    public static ArrayList<VideoItem> videoList;
    public static ArrayList<VideoItem> shuffledVideoList;
    public static String currentVideoUrl = null;

}
