/*
 * Runs the three-argument StartNativeActivity flow: Unity builds the player intent, the player
 * starts from it, and tests check its settings, how an error message returns to Unity, and that
 * exception text reaches Sentry. The log is cleared after setup so sentToUnity shows only what
 * each test itself caused.
 */
package com.valdefen.isar_client;

import static com.SydaTia.ISARClient.UnityActivityTest.sentToUnity;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    UnityActivity unity;
    Intent started;
    ActivityController<PlayerActivity> controller;
    PlayerActivity player;

    @Before
    public void startPlayer() {
        unity = Robolectric.buildActivity(UnityActivity.class).setup().get();
        unity.ReloadHistory();
        unity.StartNativeActivity("127.0.0.1", "9999", "GL_RGBA8");
        started = shadowOf(unity).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(PlayerActivity.class, started).setup();
        player = controller.get();
        ShadowLog.clear();
    }

    @Test
    public void playerReadsItsSettings() {
        // The timeout of 20 is not among the three arguments given to StartNativeActivity.
        assertEquals(List.of("127.0.0.1", "9999", "GL_RGBA8", "20", "com.SydaTia.ISARClient"),
                List.of(player.getServerIP(), player.getServerPort(), player.getISARColorSpace(),
                        player.getDefaultConnectionTimeout(), player.getPackageName()));
    }

    @Test
    public void errorMessageIsShownByUnity() {
        player.sendErrorMessageToUnityActivity("Connection failed");
        // A non-empty error finishes the player; Unity shows it once the result arrives and keeps
        // running.
        assertTrue(player.isFinishing());
        controller.pause().stop().destroy();
        shadowOf(unity).receiveResult(started, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        assertEquals(List.of("ConnectionFailedHandler.DisplayErrorMessage(Connection failed)"), sentToUnity());
        assertFalse(unity.isFinishing());
    }

    @Test
    public void emptyErrorMessageIsIgnoredAndClosingFinishesUnity() {
        player.sendErrorMessageToUnityActivity("");
        // An empty error is dropped, and closing the player with no result makes Unity finish.
        assertFalse(player.isFinishing());
        assertEquals(List.of(), sentToUnity());
        controller.pause().stop().destroy();
        assertTrue(unity.isFinishing());
    }

    @Test
    public void exceptionMessageGoesToSentry() {
        List<String> captured = new ArrayList<>();
        Sentry.init(options -> {
            options.setDsn("https://key@127.0.0.1/1");
            // beforeSend records the formatted message and returns null, which drops the event so
            // nothing is sent to the DSN host.
            options.setBeforeSend((event, hint) -> {
                captured.add(event.getMessage().getFormatted());
                return null;
            });
        });
        try {
            player.sendExceptionMessageToSentry("native crash");
        } finally {
            // Closing in finally keeps Sentry from staying initialised after the test, even when
            // the call throws.
            Sentry.close();
        }
        assertEquals(List.of("native crash"), captured);
    }
}
