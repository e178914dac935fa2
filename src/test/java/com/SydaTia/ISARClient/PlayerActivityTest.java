/*
 * Drives PlayerActivity the way the app does: a UnityActivity launched before each test calls
 * StartNativeActivity, and the intent it starts for a result becomes the player's intent, so every
 * extra the player reads was written by Unity's own code. Tests then compare the player's getters,
 * its parsed ICE server list, its handling of a new intent, and what reaches Unity when the player
 * ends or is closed.
 */
package com.SydaTia.ISARClient;

import static com.SydaTia.ISARClient.UnityActivityTest.sentToUnity;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * One ICE server object; tests join copies of it into an IceServers array, and replacing stun
     * with turn yields a second, distinct URL.
     */
    static final String SERVER = "{\"Url\":\"stun:127.0.0.1:3478\",\"Username\":\"u\",\"Credential\":\"c\"}";
    /**
     * Nine strings in StartNativeActivity's argument order, so settings(p) can be compared with
     * them as one list.
     */
    static final List<String> SETTINGS = List.of("127.0.0.1", "9999", "GL_SRGB8_ALPHA8", "true", "15", "true",
            "Quest", "50000", "IsarCodecType_H264");
    UnityActivity unity;

    @Before
    public void launchUnity() {
        ShadowEnvironment.addExternalDir("sdcard");
        unity = Robolectric.buildActivity(UnityActivity.class).setup().get();
    }

    /** Unity's call of StartNativeActivity: the intent that it starts the player with. */
    static Intent playerIntent(UnityActivity unity, List<String> v, String iceServers) {
        unity.StartNativeActivity(v.get(0), v.get(1), v.get(2), v.get(3), v.get(4), v.get(5), v.get(6), v.get(7),
                v.get(8), iceServers);
        ShadowActivity.IntentForResult started = shadowOf(unity).getNextStartedActivityForResult();
        // The player must be started for a result under request code 2, or the helper fails here.
        assertEquals(2, started.requestCode);
        return started.intent;
    }

    /**
     * Returns the controller rather than the activity so a test can later pause, stop and destroy
     * the player.
     */
    ActivityController<PlayerActivity> player(String iceServers) {
        return Robolectric.buildActivity(PlayerActivity.class, playerIntent(unity, SETTINGS, iceServers)).setup();
    }

    /** What the native side reads, in StartNativeActivity's order. */
    static List<String> settings(PlayerActivity p) {
        return List.of(p.getServerIP(), p.getServerPort(), p.getISARColorSpace(), p.isPassthroughEnabled(),
                p.getDefaultConnectionTimeout(), p.isLatencyLoggingEnabled(), p.getDeviceName(), p.getBandwidth(),
                p.getCodecPreference());
    }

    static List<String> urls(PlayerActivity player) {
        // Needs a non-null list, so the null ICE case is checked through getIceServerList
        // directly.
        return player.getIceServerList().stream().map(server -> server.url).collect(Collectors.toList());
    }

    @Test
    public void playerReadsEverySetting() {
        PlayerActivity player = player("{\"IceServers\":[" + SERVER + "," + SERVER.replace("stun", "turn") + "]}").get();
        assertEquals(SETTINGS, settings(player));
        // No RECORD_AUDIO grant was made in this test, so the grant read at StartNativeActivity
        // time is false.
        assertEquals(List.of("false", "com.SydaTia.ISARClient"), List.of(player.isRecordingGranted(), player.getPackageName()));
        assertEquals(List.of("stun:127.0.0.1:3478", "turn:127.0.0.1:3478"), urls(player));
        PlayerActivity.IceServer server = player.getIceServerList().get(0);
        assertEquals(List.of("u", "c"), List.of(server.username, server.credential));
    }

    @Test
    public void iceServerErrorsKeepTheEntriesBeforeThem() {
        // The middle entry has a URL but no Username or Credential; parsing keeps only what came
        // before it, so the valid third copy is dropped too.
        assertEquals(List.of("stun:127.0.0.1:3478"),
                urls(player("{\"IceServers\":[" + SERVER + ",{\"Url\":\"turn:127.0.0.1\"}," + SERVER + "]}").get()));
        // Text that is not JSON gives an empty list, while a null extra gives no list at all.
        assertEquals(List.of(), urls(player("not json").get()));
        assertNull(player(null).get().getIceServerList());
    }

    @Test
    public void newIntentRereadsTheSettingsButNotTheIceServers() {
        PlayerActivity player = player("{\"IceServers\":[" + SERVER + "]}").get();
        List<String> next = List.of("127.0.0.2", "8888", "GL_RGBA8", "false", "5", "false", "Pico", "100",
                "IsarCodecType_AUTO");
        // Granted before playerIntent runs, since the grant is read when StartNativeActivity
        // builds the intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The new intent carries an empty server list, yet the list parsed at creation stays.
        player.onNewIntent(playerIntent(unity, next, "{\"IceServers\":[]}"));
        assertEquals(next, settings(player));
        assertEquals("true", player.isRecordingGranted());
        assertEquals(List.of("stun:127.0.0.1:3478"), urls(player));
    }

    @Test
    public void streamEndReturnsTheMessageToUnity() {
        ActivityController<PlayerActivity> controller = player(null);
        PlayerActivity player = controller.get();
        player.finishPlayerActivity("Connection lost");
        assertTrue(player.isFinishing());
        assertEquals(2, shadowOf(player).getResultCode());
        // The player is destroyed before its result reaches Unity.
        controller.pause().stop().destroy();
        // receiveResult matches the started player intent to recover its request code, then passes
        // result code 2 and the player's result intent.
        shadowOf(unity).receiveResult(shadowOf(unity).getNextStartedActivity(), 2, shadowOf(player).getResultIntent());
        assertEquals(List.of("StreamClientManager.NativeMessageReceived(Connection lost)"), sentToUnity());
        assertFalse(unity.isFinishing());
    }

    @Test
    public void emptyStreamEndLeavesThePlayerOpen() {
        PlayerActivity player = player(null).get();
        // An empty message neither finishes the player nor sends anything to Unity.
        player.finishPlayerActivity("");
        assertFalse(player.isFinishing());
        assertEquals(List.of(), sentToUnity());
    }

    @Test
    public void playerClosedWithoutErrorFinishesUnity() {
        // Closing the player without any result makes Unity finish.
        player(null).pause().stop().destroy();
        assertTrue(unity.isFinishing());
    }

    @Test
    public void sentryMessageIsOnlyLogged() {
        player(null).get().sendExceptionMessageToSentry("crash");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(PlayerActivity.TAG);
        // Only the newest log line under the player's tag is checked, since others may come before
        // it.
        assertEquals("Sentry has been removed and deprecated in our usage", logs.get(logs.size() - 1).msg);
        assertEquals(List.of(), sentToUnity());
    }
}
