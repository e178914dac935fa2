// Stand-in for Unity's UnityPlayer: no scene runs here, so UnitySendMessage writes one log line
// (tag "Unity") naming the scene object, its method and the message that Unity would be sent.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + "." + methodName + "(" + message + ")");
    }
}
