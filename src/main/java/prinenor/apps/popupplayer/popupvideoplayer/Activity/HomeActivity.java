/*
 * Wires two buttons to explicit intents, one for full-screen mode and one for popup mode; nothing
 * here finishes HomeActivity, so it stays under whichever mode screen is opened.
 */
package prinenor.apps.popupplayer.popupvideoplayer.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import prinenor.apps.popupplayer.popupvideoplayer.FullScreenModeActivity;
import prinenor.apps.popupplayer.popupvideoplayer.PopupModeActivity;
import prinenor.apps.popupplayer.popupvideoplayer.R;
import unnamed.BaseActivity;

/**
 * The launcher screen: opens full-screen mode or popup mode.
 */
public class HomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold both button ids, since findViewById returns null for a missing id
        // and the listener call would then throw.
        setContentView(R.layout.activity_home);
        findViewById(R.id.full_screen_mode_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // HomeActivity.this is needed because a bare this here would be the anonymous
                // listener, not a Context.
                startActivity(new Intent(HomeActivity.this, FullScreenModeActivity.class));
            }
        });
        findViewById(R.id.popup_mode_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, PopupModeActivity.class));
            }
        });
    }
}
