/*
 * Tests UnityActivity's server history, a JSON array of ip, port, bookmarked and label strings
 * kept in default SharedPreferences under serverList_preference, together with the settings stored
 * beside it and the messages sent to Unity's scene objects. reload writes a history and has Unity
 * load it, and history reads the array back in stored order as ip;port;bookmarked;label strings,
 * so each test compares lists of plain strings. Some calls take ip:port to pick one entry and a
 * bare ip to pick every entry with that address.
 */
package com.valdefen.isar_client;

import static com.SydaTia.ISARClient.UnityActivityTest.sentToUnity;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityActivityTest {
    static final String SERVERS = "serverList_preference";
    UnityActivity unity;
    SharedPreferences prefs;

    @Before
    public void launch() {
        unity = Robolectric.buildActivity(UnityActivity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(unity);
    }

    /** Stores servers given as "ip;port;bookmarked;label", then has Unity reload them. */
    void reload(String... servers) {
        StringBuilder json = new StringBuilder();
        for (String server : servers) {
            String[] f = server.split(";", -1);
            // A comma goes before every entry but the first.
            json.append(json.length() == 0 ? "" : ",").append(String.format(
                    "{\"ip\":\"%s\",\"port\":\"%s\",\"bookmarked\":\"%s\",\"label\":\"%s\"}", f[0], f[1], f[2], f[3]));
        }
        // commit writes synchronously, so ReloadHistory reads the new array.
        prefs.edit().putString(SERVERS, "[" + json + "]").commit();
        unity.ReloadHistory();
        // Clearing the log leaves only messages sent after this load.
        ShadowLog.clear();
    }

    List<String> history() throws JSONException {
        JSONArray stored = new JSONArray(prefs.getString(SERVERS, null));
        List<String> servers = new ArrayList<>();
        for (int i = 0; i < stored.length(); i++) {
            JSONObject s = stored.getJSONObject(i);
            servers.add(s.getString("ip") + ";" + s.getString("port") + ";" + s.getString("bookmarked") + ";" + s.getString("label"));
        }
        return servers;
    }

    @Test
    public void reloadHistoryRestoresTheViewsNewestFirst() {
        prefs.edit().putString("lastColorSpace_preference", "GL_RGBA8").putString("showPort_preference", "True")
                .putString("defaultPort_preference", "9000").putString("lastConnected_preference", "127.0.0.2:2").commit();
        // reload clears the log, so the second ReloadHistory produces every message checked here.
        reload("127.0.0.1;1;true;home", "127.0.0.2;2;false;");
        unity.ReloadHistory();
        // Stored settings come first, then the list: buttons are added newest first, the reverse
        // of stored order.
        assertEquals(List.of("SettingsWindowHandler.UpdateSelectedColorSpace(GL_RGBA8)",
                "SettingsWindowHandler.SetPortToggle(True)", "SettingsWindowHandler.SetDefaultPort(9000)",
                "ConnectionPageHandler.UpdateInputFieldsText(127.0.0.2:2)", "ServersPageHandler.ShowScrollView()",
                "ServersPageHandler.RemoveScrollViewContent()",
                "ServersPageHandler.AddButtonToScrollView(127.0.0.2;2;false;)",
                "ServersPageHandler.AddButtonToScrollView(127.0.0.1;1;true;home)"), sentToUnity());
    }

    @Test
    public void missingEmptyOrBrokenHistory() {
        // With nothing stored the port toggle reads False, no other setting is sent, and the list
        // is hidden.
        List<String> hidden = List.of("SettingsWindowHandler.SetPortToggle(False)", "ServersPageHandler.HideScrollView()");
        unity.ReloadHistory();
        assertEquals(hidden, sentToUnity());
        reload();
        unity.ReloadHistory();
        // An empty array is also hidden, but its content is still cleared.
        assertEquals(List.of(hidden.get(0), hidden.get(1), "ServersPageHandler.RemoveScrollViewContent()"), sentToUnity());
        ShadowLog.clear();
        prefs.edit().putString(SERVERS, "[{\"ip\":\"127.0.0.1\",\"port\":\"1\"}]").commit();
        unity.ReloadHistory();
        // Entries missing bookmarked and label show the list but add no button and send no
        // clearing message.
        assertEquals(List.of("SettingsWindowHandler.SetPortToggle(False)", "ServersPageHandler.ShowScrollView()"), sentToUnity());
    }

    @Test
    public void startNativeActivityRecordsTheServerLast() throws JSONException {
        reload("127.0.0.1;1;true;home", "127.0.0.2;2;false;");
        // Starting a server already in the history moves it to the end with its bookmark and label
        // kept and no duplicate, and records it as ip:port.
        unity.StartNativeActivity("127.0.0.1", "1", "GL_RGBA8");
        assertEquals(List.of("127.0.0.2;2;false;", "127.0.0.1;1;true;home"), history());
        assertEquals("127.0.0.1:1", prefs.getString("lastConnected_preference", null));
        ShadowActivity.IntentForResult started = shadowOf(unity).getNextStartedActivityForResult();
        // The player is started for a result under request code 2, with ip, port and color space
        // as extras.
        assertEquals(2, started.requestCode);
        Intent player = started.intent;
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(List.of("127.0.0.1", "1", "GL_RGBA8"), List.of(player.getStringExtra(PlayerActivity.IP),
                player.getStringExtra(PlayerActivity.PORT), player.getStringExtra(PlayerActivity.ColorSpace)));
    }

    @Test
    public void removeIpByIpAloneOrByIpAndPort() throws JSONException {
        // With showPort True, an ip:port argument removes just that entry.
        prefs.edit().putString("showPort_preference", "True").commit();
        reload("127.0.0.1;1;false;", "127.0.0.1;2;false;", "127.0.0.2;3;false;", "127.0.0.3;4;false;");
        unity.RemoveIP("127.0.0.1:1");
        assertEquals(List.of("127.0.0.1;2;false;", "127.0.0.2;3;false;", "127.0.0.3;4;false;"), history());
        unity.UpdateShowPort("False");
        // A bare ip removes every entry with that address.
        unity.RemoveIP("127.0.0.1");
        assertEquals(List.of("127.0.0.2;3;false;", "127.0.0.3;4;false;"), history());
        unity.RemoveIP("127.0.0.2");
        ShadowLog.clear();
        unity.RemoveIP("127.0.0.3");
        assertEquals(List.of(), history());
        // Removing the last entry only hides the list.
        assertEquals(List.of("ServersPageHandler.HideScrollView()"), sentToUnity());
    }

    @Test
    public void settingsAreStoredAndShowPortReloadsOnlyOnChange() {
        reload();
        unity.UpdateLastSelectedColorSpace("GL_RGBA8");
        // Storing a color space sends nothing, and setting showPort to its current False value
        // does not reload.
        unity.UpdateShowPort("False");
        assertEquals(List.of(), sentToUnity());
        // A change to True stores it and reloads, sending the stored color space and the empty
        // list's messages.
        unity.UpdateShowPort("True");
        assertEquals("True", prefs.getString("showPort_preference", null));
        assertEquals(List.of("SettingsWindowHandler.UpdateSelectedColorSpace(GL_RGBA8)",
                "SettingsWindowHandler.SetPortToggle(True)", "ServersPageHandler.HideScrollView()",
                "ServersPageHandler.RemoveScrollViewContent()"), sentToUnity());
        ShadowLog.clear();
        unity.UpdateDefaultPort("9000");
        assertEquals("9000", prefs.getString("defaultPort_preference", null));
        // Only this message is required among whatever the call sends.
        assertTrue(sentToUnity().contains("SettingsWindowHandler.SetDefaultPort(9000)"));
    }

    @Test
    public void bookmarksAndLabelsByIpAloneOrByIpAndPort() throws JSONException {
        reload("127.0.0.1;1;false;", "127.0.0.1;2;false;", "127.0.0.2;1;false;");
        unity.AddBookmark("127.0.0.1");
        unity.UpdateLabel("127.0.0.1:2", "lab");
        assertEquals(List.of("127.0.0.1;1;true;", "127.0.0.1;2;true;lab", "127.0.0.2;1;false;"), history());
        unity.RemoveBookmark("127.0.0.1:1");
        unity.UpdateLabel("127.0.0.1", "home");
        // Now ip:port unbookmarks only port 1, and a bare ip relabels both.
        assertEquals(List.of("127.0.0.1;1;false;home", "127.0.0.1;2;true;home", "127.0.0.2;1;false;"), history());
        unity.RemoveBookmark("127.0.0.1");
        unity.AddBookmark("127.0.0.1:2");
        // Unbookmarking by bare ip and then bookmarking port 2 leaves the same history as before.
        assertEquals(List.of("127.0.0.1;1;false;home", "127.0.0.1;2;true;home", "127.0.0.2;1;false;"), history());
    }
}
