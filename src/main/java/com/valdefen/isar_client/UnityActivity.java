/*
 * Runs the Unity launcher screen and keeps a server history in the default shared preferences,
 * talking to the Unity UI through UnityPlayer.UnitySendMessage calls to named handlers.
 * ReloadHistory reads the stored JSON list and settings, pushes them to the UI and rebuilds the
 * server buttons; the mutating methods edit serverList in memory and write it back through
 * UpdateHistoryList. StartNativeActivity records the chosen server, then launches PlayerActivity
 * for a result, and onActivityResult forwards any returned error text to the Unity error handler.
 * ReloadHistory must run before the other list and settings methods, because it creates serverList
 * and sharedPref.
 */
package com.valdefen.isar_client;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityActivity extends UnityPlayerActivity {
    private String lastConnected;
    private String lastSelectedColorSpace;

    /**
     * Ordered oldest to newest: each connection appends at the end, and ReloadHistory draws the
     * list in reverse.
     */
    private ArrayList<ServerListItem> serverList;
    /**
     * Holds "False" unless changed; "False" makes RemoveIP treat its argument as a bare IP.
     */
    private String showPort;
    private String defaultPort;
    private SharedPreferences sharedPref;

    private final static int callActivityRequestCode = 2;
    public final static String TAG = "IsarClient";
    public static String PACKAGE_NAME ;
    /**
     * Set in onCreate so PlayerActivity.onDestroy can finish this activity.
     */
    public static UnityActivity unityActivityStaticInstance = null;

    private final static String keyprefLastColorSpace="lastColorSpace_preference";
    private final static String keyprefServerList="serverList_preference";
    private final static String keyprefLastConnected="lastConnected_preference";
    private final static String keyprefShowPort="showPort_preference";
    private final static String keyprefDefaultPort="defaultPort_preference";

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Both statics are set before super.onCreate, so they are ready before the Unity player
        // starts.
        unityActivityStaticInstance = this;
        PACKAGE_NAME = getApplicationContext().getPackageName();
        Log.v(TAG, "Unity Activity OnCreate");
        super.onCreate(savedInstanceState);

    }

    protected void onStart() {
        super.onStart();
        Log.v(TAG, "Unity Activity onStart");
    }

    protected void onResume() {
        Log.v(TAG, "Unity Activity onResume");
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
        Log.v(TAG, "Unity Activity onPause");
    }

    protected void onStop() {
        super.onStop();
        Log.v(TAG, "Unity Activity onStop");
    }

    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "Unity Activity onDestroy");
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
            // The result code is not checked; any result for this request forwards the MESSAGE
            // extra.
            if(requestCode == callActivityRequestCode){
                Log.v(TAG, "Unity Activity recieved the MESSAGE");
                String result=data.getStringExtra("MESSAGE");
                Log.v(TAG, " MESSAGE : "  + result);
                sendErrorMessage(result);


            }
    }


    public void StartNativeActivity(String serverIP, String serverPORT, String colorSpace){
        Log.v(TAG, "Unity Activity StartApp");
        Log.v(TAG, "serverIP : " + serverIP);
        Log.v(TAG, "serverPORT : " + serverPORT);
        Log.v(TAG, "colorSpace : " + colorSpace);
        // Starts unbookmarked with an empty label; AddNewServerItem copies these values from an
        // existing entry with the same ip and port.
        ServerListItem newItem = new ServerListItem(serverIP, serverPORT, "false", "");
        AddNewServerItem(newItem);

        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra(PlayerActivity.IP, serverIP);
        intent.putExtra(PlayerActivity.PORT, serverPORT);
        intent.putExtra(PlayerActivity.ColorSpace, colorSpace);


        // The request code 2 is the one onActivityResult matches on.
        startActivityForResult(intent, callActivityRequestCode );
    }


        public void ReloadHistory(){
        // The list is rebuilt from storage on every call, so in-memory changes survive only after
        // UpdateHistoryList has persisted them.
        serverList = new ArrayList<ServerListItem>();
        String storedHistory;

        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        storedHistory = sharedPref.getString(keyprefServerList, null);
        lastConnected = sharedPref.getString(keyprefLastConnected, null);
        lastSelectedColorSpace = sharedPref.getString(keyprefLastColorSpace, null);
        // Defaults to "False", so showPort is never null after this call.
        showPort = sharedPref.getString(keyprefShowPort, "False");
        defaultPort = sharedPref.getString(keyprefDefaultPort, null);


        if(lastSelectedColorSpace != null && !lastSelectedColorSpace.isEmpty()) {
            UpdateSelectedColorSpaceUI(lastSelectedColorSpace);
        }
        if(showPort != null && !showPort.isEmpty()) {
            UpdateShowPortUI(showPort);
        }
        if(defaultPort != null && !defaultPort.isEmpty()) {
            UpdateDefaultPortUI(defaultPort);
        }
        if(lastConnected != null && !lastConnected.isEmpty()) {
            UpdateInputFieldsText(lastConnected);
        }

        // A stored empty array and a missing value both hide the scroll view.
        if (storedHistory != null) {
            try {
                JSONArray jsonArray = new JSONArray(storedHistory);
                if(jsonArray.length()==0){
                    HideScrollView();
                }
                else{
                    ShowScrollView();
                }
                String ip;
                String port;
                String bookmarked;
                String label;
                for (int i = 0; i < jsonArray.length(); i++) {
                    ip = jsonArray.getJSONObject(i).getString("ip");
                    port = jsonArray.getJSONObject(i).getString("port");
                    bookmarked = jsonArray.getJSONObject(i).getString("bookmarked");
                    label = jsonArray.getJSONObject(i).getString("label");
                    ServerListItem jsonItem = new ServerListItem(ip, port, bookmarked, label);
                    serverList.add(jsonItem);
                }


                RemoveScrollViewContent();
                // Walks backwards so the newest entry is sent first: for a list [A, B, C] the
                // buttons arrive as C, B, A.
                for (int i = serverList.size() - 1 ; i >=0  ; i--){
                    AddButtonToScrollView(serverList.get(i).ip, serverList.get(i).port ,serverList.get(i).bookmarked,serverList.get(i).label);
                }

            } catch ( JSONException jsonError) {
            }
        }
        else{
            HideScrollView();
        }
    }



    public void AddNewServerItem(ServerListItem item) {
        String lastConnectedString = item.ip +":"+ item.port;
        if(lastConnectedString.length() > 0){
        	
        	// Checked before the add, so the view is shown when the first server is recorded.
        	if(serverList.size() == 0){
            	ShowScrollView();
            }
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(keyprefLastConnected, lastConnectedString);
            editor.commit();
            lastConnected = lastConnectedString;

            UpdateInputFieldsText(lastConnected);

            // Reconnecting to a known ip and port keeps its bookmark and label.
            for (ServerListItem i: serverList) {
                if(i.ip.equals(item.ip) && i.port.equals(item.port)){
                    item.bookmarked = i.bookmarked;
                    item.label = i.label;
                    break;
                }
            }

            // The old entry is removed and the new one appended, moving it to newest: reconnecting
            // to A in [A, B] gives [B, A].
            serverList.removeIf(serverListItem ->
                    serverListItem.ip.equals(item.ip) &&
                    serverListItem.port.equals(item.port)
            );

            serverList.add(item);

            // Persists first, because ReloadHistory rebuilds serverList from storage and redraws
            // the buttons from it.
            UpdateHistoryList();
            ReloadHistory();
        }
    }

    public void RemoveIP(String ip){
        // With ports hidden the argument is a bare IP and every entry with that IP is removed,
        // whatever its port; otherwise it is split as ip:port and only an entry matching both
        // goes.
        if (showPort.equals("False")){
            serverList.removeIf(serverListItem -> serverListItem.ip.equals(ip));
        }
        else{
            String[] strArray = ip.split(":");
            serverList.removeIf(serverListItem -> serverListItem.ip.equals(strArray[0]) && serverListItem.port.equals(strArray[1]));
        }
    	
    	if(serverList.size() == 0){
        	HideScrollView();
        }
        
        // Only persists; ReloadHistory is not called, so this method does not rebuild the buttons.
        UpdateHistoryList();
        
    }



    /**
     * Serializes serverList in order as a JSON array of ip, port, bookmarked and label objects and
     * commits it synchronously, replacing the stored history; an entry that fails to serialize is
     * left out.
     */
    public void UpdateHistoryList(){
        ArrayList<JSONObject> jsonServerList = new ArrayList<>();
        for(ServerListItem i: serverList) {
            try {
                JSONObject jo = new JSONObject();
                jo.put("ip", i.ip);
                jo.put("port", i.port);
                jo.put("bookmarked", i.bookmarked);
                jo.put("label", i.label);
                jsonServerList.add(jo);
            }
            catch (JSONException jsonError){
            }
        }
        JSONArray jsonArray = new JSONArray(jsonServerList);
        String jsonString = jsonArray.toString();

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(keyprefServerList, jsonString);
        editor.commit();

    }



    /**
     * Only stores the value; the UI is updated from it on the next ReloadHistory.
     */
    public void UpdateLastSelectedColorSpace(String cs){
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(keyprefLastColorSpace, cs);
        editor.commit();
        lastSelectedColorSpace = cs;
    }

    public void UpdateShowPort(String show){
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(keyprefShowPort, show);
        editor.commit();
        String currentShowPort = showPort;
        showPort = show;
        // Reloads only on a change, which pushes the new toggle to the UI and redraws the list.
        if(!currentShowPort.equals(show)){
            ReloadHistory();
        }
    }

    public void UpdateDefaultPort(String port){
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(keyprefDefaultPort, port);
        editor.commit();
        defaultPort = port;
        // Always reloads, so the new port reaches the UI through UpdateDefaultPortUI.
        ReloadHistory();
    }

    /**
     * Marks every matching entry, which can be several when no port is given, and persists without
     * redrawing. For "h:9999" the split gives ["h", "9999"].
     */
    public void AddBookmark(String ip){
        String[] strArray = ip.split(":");
        for(int x= 0 ; x < serverList.size() ;  x++){
            if (serverList.get(x).ip.equals(strArray[0])){
                // IP without port matches on IP alone, IP with port needs the port to match too
                if(strArray.length <= 1 || serverList.get(x).port.equals(strArray[1])){
                    serverList.get(x).bookmarked = "true";
                }
            }

        }
       UpdateHistoryList();
    }


    /**
     * Same matching as AddBookmark, setting the flag back to "false".
     */
    public void RemoveBookmark(String ip){
        String[] strArray = ip.split(":");
        for(int x= 0 ; x < serverList.size() ;  x++){
            if (serverList.get(x).ip.equals(strArray[0])){
                // IP without port matches on IP alone, IP with port needs the port to match too
                if(strArray.length <= 1 || serverList.get(x).port.equals(strArray[1])){
                    serverList.get(x).bookmarked = "false";
                }
            }

        }
       UpdateHistoryList();
    }


    /**
     * Same matching as AddBookmark; an IP without a port gives every entry with that IP the label
     * l.
     */
    public void UpdateLabel(String ip, String l){
        String[] strArray = ip.split(":");
        for(int x= 0 ; x < serverList.size() ;  x++){
            if (serverList.get(x).ip.equals(strArray[0])){
                // IP without port matches on IP alone, IP with port needs the port to match too
                if(strArray.length <= 1 || serverList.get(x).port.equals(strArray[1])){
                    serverList.get(x).label = l;
                }
            }

        }
       UpdateHistoryList();
    }


    // C# CallBacks Functions

    public static void UpdateSelectedColorSpaceUI(String colorSpace){
        // UnitySendMessage calls the named method on the named Unity object with one string, so
        // these names must match the scene.
        UnityPlayer.UnitySendMessage("SettingsWindowHandler", "UpdateSelectedColorSpace",  colorSpace);

    }
    public static void UpdateShowPortUI(String show){
        UnityPlayer.UnitySendMessage("SettingsWindowHandler", "SetPortToggle",  show);
    }

    public static void UpdateDefaultPortUI(String port){
        UnityPlayer.UnitySendMessage("SettingsWindowHandler", "SetDefaultPort",  port);
    }

    public static void UpdateInputFieldsText(String text){
        UnityPlayer.UnitySendMessage("ConnectionPageHandler", "UpdateInputFieldsText",  text);
    }


    public static void AddButtonToScrollView(String ip, String port, String bookmarked, String label){
         // Packs the fields into one ";"-separated string, e.g. "h", "9999", "true", "Lab" becomes
         // "h;9999;true;Lab".
         String ipwithport = ip + ";" + port + ";" + bookmarked + ";" + label;
         UnityPlayer.UnitySendMessage("ServersPageHandler", "AddButtonToScrollView",  ipwithport);
    }


    public static  void RemoveScrollViewContent(){
         // Sends an empty string because UnitySendMessage always takes a message argument.
         UnityPlayer.UnitySendMessage("ServersPageHandler", "RemoveScrollViewContent",  "");
    }


    public static  void ShowScrollView(){
         UnityPlayer.UnitySendMessage("ServersPageHandler", "ShowScrollView",  "");

    }

    public static  void HideScrollView(){
         UnityPlayer.UnitySendMessage("ServersPageHandler", "HideScrollView",  "");
    }


    /**
     * Static, so it uses no instance state and needs only the Unity player to be running.
     */
    public static void sendErrorMessage(String message) {

        Log.v(TAG, "Unity Activity First: sendErrorMessage("+ message+  ")");
        UnityPlayer.UnitySendMessage("ConnectionFailedHandler", "DisplayErrorMessage", message);
        Log.v(TAG, "Unity Activity: sendErrorMessage("+ message+  ")");

    }



}
