/*
 * The constructor takes a context and keeps no reference to it or any other state.
 */
package unnamed;

import android.content.Context;

/**
 * Created by the full-screen player; it holds no ad logic of its own.
 */
public class AdManager {

    public AdManager(Context context) {
    }
}
