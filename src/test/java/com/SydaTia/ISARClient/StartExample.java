package com.SydaTia.ISARClient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches the app as its launcher does, then plays the hosts that can't run here.
 * Unity calls StartNativeActivity with -Dvalues (ten values, comma separated, the ICE server JSON
 * last) and the native client reads the player's settings and ends the stream with -Dmessage.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        ShadowEnvironment.addExternalDir("sdcard");
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launch: " + launch);
        UnityActivity unity = Robolectric.buildActivity(UnityActivity.class, launch).setup().get();

        // Unity's C# side
        String[] v = System.getProperty("values").split(",", 10);
        unity.StartNativeActivity(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9]);
        ShadowActivity.IntentForResult started = shadowOf(unity).getNextStartedActivityForResult();
        ActivityController<PlayerActivity> controller =
                Robolectric.buildActivity(PlayerActivity.class, started.intent).setup();
        PlayerActivity player = controller.get();

        // The native client's side
        System.out.println("getServerIP: " + player.getServerIP());
        System.out.println("getServerPort: " + player.getServerPort());
        System.out.println("getISARColorSpace: " + player.getISARColorSpace());
        System.out.println("isPassthroughEnabled: " + player.isPassthroughEnabled());
        System.out.println("getDefaultConnectionTimeout: " + player.getDefaultConnectionTimeout());
        System.out.println("isLatencyLoggingEnabled: " + player.isLatencyLoggingEnabled());
        System.out.println("getDeviceName: " + player.getDeviceName());
        System.out.println("getBandwidth: " + player.getBandwidth());
        System.out.println("getCodecPreference: " + player.getCodecPreference());
        System.out.println("isRecordingGranted: " + player.isRecordingGranted());
        System.out.println("getPackageName: " + player.getPackageName());
        if (player.getIceServerList() == null) {
            System.out.println("getIceServerList: null");
        } else {
            for (PlayerActivity.IceServer server : player.getIceServerList()) {
                System.out.println("getIceServerList: " + server.url);
            }
        }
        player.finishPlayerActivity(System.getProperty("message", ""));

        // The system's side: a finished player is closed and its result goes back to its caller.
        System.out.println("player finishing: " + player.isFinishing());
        if (player.isFinishing()) {
            controller.pause().stop().destroy();
            shadowOf(unity).receiveResult(started.intent, shadowOf(player).getResultCode(),
                    shadowOf(player).getResultIntent());
        }
        System.out.println("UnityActivity finishing: " + unity.isFinishing());
    }
}
