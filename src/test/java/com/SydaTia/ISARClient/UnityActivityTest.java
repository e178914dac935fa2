/*
 * Checks UnityActivity's launch work and its StartNativeActivity call: which runtime permissions
 * it requests and when, when it opens the all-files access settings, how permission answers set
 * PlayerActivity.IsLatencyLoggingEnabled, and which grant and ICE text the player intent carries.
 * Each test launches through the package manager's launch intent, and started() drains
 * Robolectric's record of activities started for a result, so each call shows only what was
 * started since the previous one.
 */
package com.SydaTia.ISARClient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityActivityTest {
    static final String EYE_TRACKING = "com.oculus.permission.EYE_TRACKING";
    /**
     * How a permission request appears in started(): request code 0, the request-permissions
     * action and no data.
     */
    static final String PERMISSIONS = "0 android.content.pm.action.REQUEST_PERMISSIONS null";
    Application app;

    @Before
    public void device() {
        ShadowEnvironment.addExternalDir("sdcard");
        app = RuntimeEnvironment.getApplication();
    }

    /** What the Unity stand-in was sent, in order. */
    public static List<String> sentToUnity() {
        // Each log line under the Unity tag has the form object.method(message), as
        // UnityPlayer.UnitySendMessage writes it, in send order.
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    UnityActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(UnityActivity.class, launch).setup().get();
    }

    /** The request code, action and data of each activity started for a result, oldest first. */
    static List<String> started(UnityActivity unity) {
        LinkedList<String> started = new LinkedList<>();
        // Each call removes one entry and the loop ends when the record is empty; addFirst
        // reverses the order the entries come out in, giving oldest first.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(unity).getNextStartedActivityForResult()) != null; ) {
            started.addFirst(next.requestCode + " " + next.intent.getAction() + " " + next.intent.getDataString());
        }
        return started;
    }

    @Test
    public void launchAsksOnceForTheMissingPermissions() {
        UnityActivity unity = launch();
        // Launching sets the static instance to this activity.
        assertSame(unity, UnityActivity.unityActivityStaticInstance);
        assertEquals("com.SydaTia.ISARClient", UnityActivity.PACKAGE_NAME);
        // Neither permission is held by default, so both are requested, audio first.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, EYE_TRACKING},
                shadowOf(unity).getLastRequestedPermission().requestedPermissions);
        // peek leaves the entry for started() to see; its intent is needed afterwards to answer
        // the request.
        ShadowActivity.IntentForResult asked = shadowOf(unity).peekNextStartedActivityForResult();
        assertEquals(List.of(PERMISSIONS), started(unity));
        shadowOf(unity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        // After a cancelled answer, a new intent to the same activity asks nothing more, while a
        // fresh launch asks again.
        unity.onNewIntent(new Intent());
        assertEquals(List.of(), started(unity));
        assertEquals(List.of(PERMISSIONS), started(launch()));
    }

    @Test
    public void launchAsksOnlyForWhatIsNotHeld() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Only the missing permission is requested, and nothing at all once both are held.
        assertArrayEquals(new String[] {EYE_TRACKING}, shadowOf(launch()).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(EYE_TRACKING);
        assertNull(shadowOf(launch()).getLastRequestedPermission());
    }

    @Test
    public void missingAllFilesAccessOpensItsSettingsUntilThePlayerStarts() {
        // MODE_ERRORED for MANAGE_EXTERNAL_STORAGE denies all-files access to this app.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        UnityActivity unity = launch();
        assertFalse(unity.hasWriteToDiskPermission());
        // Request code 1, the all-files settings action, and a package URI naming this app.
        String settings = "1 " + Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION + " package:com.SydaTia.ISARClient";
        assertEquals(List.of(PERMISSIONS, settings), started(unity));
        unity.onNewIntent(new Intent());
        // While access is missing, each new intent opens the settings again.
        assertEquals(List.of(settings), started(unity));
        // playerIntent removes the player's own entry from the record, so after
        // StartNativeActivity a new intent starts nothing.
        PlayerActivityTest.playerIntent(unity, PlayerActivityTest.SETTINGS, null);
        unity.onNewIntent(new Intent());
        assertEquals(List.of(), started(unity));
    }

    @Test
    public void hasWriteToDiskPermissionFollowsAllFilesAccess() {
        // With no app-op mode set up, access is reported as held.
        assertTrue(launch().hasWriteToDiskPermission());
    }

    @Test
    public void permissionAnswerSetsLatencyLogging() {
        UnityActivity unity = launch();
        String write = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;
        // The arrays are parallel: WRITE_EXTERNAL_STORAGE granted turns logging on even though
        // audio was denied.
        unity.onRequestPermissionsResult(0, new String[] {Manifest.permission.RECORD_AUDIO, write}, new int[] {denied, granted});
        assertEquals("true", PlayerActivity.IsLatencyLoggingEnabled);
        unity.onRequestPermissionsResult(0, new String[] {write}, new int[] {denied});
        // A write denial turns it off.
        assertEquals("false", PlayerActivity.IsLatencyLoggingEnabled);
        PlayerActivity.IsLatencyLoggingEnabled = "true";
        unity.onRequestPermissionsResult(0, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {granted});
        // An answer without the write permission also leaves it false, overwriting the true set
        // just before.
        assertEquals("false", PlayerActivity.IsLatencyLoggingEnabled);
        // With weWantLatencyLogging false, even a granted write leaves logging off; finally
        // restores the static field even when the assertion fails.
        UnityActivity.weWantLatencyLogging = false;
        try {
            unity.onRequestPermissionsResult(0, new String[] {write}, new int[] {granted});
            assertEquals("false", PlayerActivity.IsLatencyLoggingEnabled);
        } finally {
            UnityActivity.weWantLatencyLogging = true;
        }
    }

    @Test
    public void startNativeActivityStartsThePlayerWithTheLiveRecordingGrant() {
        UnityActivity unity = launch();
        Intent denied = PlayerActivityTest.playerIntent(unity, PlayerActivityTest.SETTINGS, "{}");
        // The grant is read at each StartNativeActivity call, so granting afterwards changes the
        // next intent without a relaunch.
        assertEquals("false", denied.getStringExtra(PlayerActivity.RecordingGrantedString));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent player = PlayerActivityTest.playerIntent(unity, PlayerActivityTest.SETTINGS, "{}");
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("true", player.getStringExtra(PlayerActivity.RecordingGrantedString));
        // The ICE text passes through unchanged as a string extra.
        assertEquals("{}", player.getStringExtra(PlayerActivity.JsonIceServerListString));
    }
}
