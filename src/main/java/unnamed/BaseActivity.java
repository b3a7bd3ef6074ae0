package unnamed;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's AppCompat screens, which set a Toolbar as their support action bar.
 */
public class BaseActivity extends AppCompatActivity {
}
