// Stand-in for Unity's UnityPlayerActivity: Unity, the engine that hosts this app, is not served
// by any registry. Here it is a plain Activity, so the app's activities run without the engine.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
