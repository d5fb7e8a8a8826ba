// Stand-in for the Unity engine's com.unity3d.player.UnityPlayerNativeActivity: the engine is
// not built here, so the activity only becomes UnityPlayer.currentActivity and shows a label.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Extends Activity, where Unity's extends NativeActivity.
 */
public class UnityPlayerNativeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        TextView label = new TextView(this);
        label.setText("Unity game");
        setContentView(label);
    }
}
