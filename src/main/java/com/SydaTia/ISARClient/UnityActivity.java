/*
 * Unity player activity that sets up permissions and launches PlayerActivity. On creation, and on
 * each new intent until the player has started, handlePermissions asks at most once for missing
 * audio and eye-tracking permissions. When latency logging is wanted and all-files access is
 * missing, it also opens the system settings screen for that access. StartNativeActivity packs the
 * connection settings into an intent and starts PlayerActivity with request code 2. A result for
 * that code carries a stream-ending message, which sendErrorMessage passes to the Unity scene. The
 * static instance and package name let PlayerActivity reach this activity.
 */
package com.SydaTia.ISARClient;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class UnityActivity extends
        UnityPlayerActivity 
{
    public static final String TAG = "IsarClient";

    /**
     * Set in onCreate; PlayerActivity.onDestroy calls finish on it, so it must be set before the
     * player is started.
     */
    public static UnityActivity unityActivityStaticInstance;
    
    /**
     * PlayerActivity.getPackageName returns this value instead of its own.
     */
    public static String PACKAGE_NAME;
    
    /**
     * A false value stops the matching permission from being checked or requested;
     * weWantLatencyLogging also gates the all-files-access screen and the latency flag passed to
     * PlayerActivity.
     */
    public static boolean weWantEyeTracking = true;
    public static boolean weWantAudioRecording = true;
    public static boolean weWantLatencyLogging = true;

    /**
     * Code 0 tags the runtime permission dialog in onRequestPermissionsResult; code 1 tags the
     * settings screen, whose result onActivityResult only logs, since it acts on code 2 alone.
     */
    private final int CLIENT_PERMISSIONS_REQUEST_CODE = 0;
    private final int CLIENT_WRITE_ACCESS_REQUEST_CODE = 1;
    
    /**
     * Becomes true after the first handleGeneralPermissions call whether or not permissions were
     * granted, so the dialog is requested at most once per instance.
     */
    private Boolean Has_User_Responded_To_Permissions_Dialog = false;
    private Boolean Should_Display_Settings_Permissions_Dialog = false;
    
    private Boolean Recording_Granted = false;
    private Boolean Write_Access_Granted = false;
    private Boolean Eye_Tracking_Granted = false;
    
    private Boolean User_Has_Been_Taken_To_Settings = true;
    /**
     * Set by StartNativeActivity; once true, onNewIntent no longer runs the permission checks.
     */
    private Boolean Have_Started_PlayerActivity = false;
    
    /**
     * Never changed in this class, so hasWriteToDiskPermission and handleWriteAccessInNewerSDKs
     * take their all-files-access path.
     */
    private Boolean Has_New_SDK_Behavior_For_Write = true;
    
    private String DeviceName; 
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // Both static fields are set before super.onCreate, so they already hold values while
        // Unity's own setup runs.
        unityActivityStaticInstance = this;
        PACKAGE_NAME = getApplicationContext().getPackageName();
        
        Log.v(TAG, "Unity Activity OnCreate");
        
        // Activity Overrides
        super.onCreate(savedInstanceState);

        if(!Have_Started_PlayerActivity)
        {
          handlePermissions();
        }
    }

    @Override
    protected void onStart() 
    {
        super.onStart();
        Log.v(TAG, "Unity Activity onStart");
    }

    @Override
    protected void onResume()
    {
        Log.v(TAG, "Unity Activity onResume");
        super.onResume();
    }

    @Override
    protected void onPause() 
    {
        super.onPause();  // Always call the superclass method first
        Log.v(TAG, "Unity Activity onPause");
    }

    @Override
    protected void onStop() 
    {
        super.onStop();   // Always call the superclass method first
        Log.v(TAG, "Unity Activity onStop");
    }

    @Override
    protected void onDestroy() 
    {
        super.onDestroy();   // Always call the superclass method first
        Log.v(TAG, "Unity Activity onDestroy");
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
    { 
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        Log.d(TAG, "Permission Callback.");
        if (requestCode == CLIENT_PERMISSIONS_REQUEST_CODE) 
        {
            // permissions and grantResults are parallel arrays, so the index of
            // WRITE_EXTERNAL_STORAGE in one finds its result in the other; indexOf gives -1 when
            // it was not part of this request.
            int writeAccessIndex =  Arrays.asList(permissions).indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (writeAccessIndex > -1) 
            {
                // Latency logging is flagged only when both hold: write access granted and
                // weWantLatencyLogging true give "true", and any other pair gives "false".
                Write_Access_Granted = grantResults[writeAccessIndex] == PackageManager.PERMISSION_GRANTED;
                
                // Pass it on to PlayerActivity
                PlayerActivity.IsLatencyLoggingEnabled = (Write_Access_Granted && weWantLatencyLogging) ? "true" : "false";
            }
            else
            {
                // This is the case where we do not Request this permission
                Write_Access_Granted = false;
                PlayerActivity.IsLatencyLoggingEnabled = "false";
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v(TAG, "Unity Activity onActivityResult called");

        // If the request code is the same, get the MESSAGE from the player activity and forward it
        if (requestCode == 2) {
            Log.v(TAG, "Same request code is returned.");

            // Store the error message and send back to unity library
            String streamEndingMessage = data.getStringExtra("MESSAGE");
            // PlayerActivity.finishPlayerActivity puts the message under MESSAGE; this call blocks
            // for a second inside sendErrorMessage before the message reaches Unity.
            sendErrorMessage(streamEndingMessage);
        }
    }

    @SuppressWarnings("unused")
    public void StartNativeActivity
    (
            String serverIP, 
            String serverPORT,
            String colorSpace,
            String passthroughEnabled,
            String connectionTimeoutString,
            String isLatencyLoggingEnabled,
            String deviceName,
            String bandwidth,
            String codecPreference,
            String JsonIceServerList
    )
    {
        // Marked first, so later onNewIntent calls skip the permission flow.
        Have_Started_PlayerActivity = true;
        
        Log.v(TAG, "Unity Activity StartApp");
        
        Log.v(TAG, "serverIP : " + serverIP);
        Log.v(TAG, "serverPORT : " + serverPORT);
        Log.v(TAG, "colorSpace : " + colorSpace);
        Log.v(TAG, "passthroughEnabled : " + passthroughEnabled);
        Log.v(TAG, "connectionTimeout : " + connectionTimeoutString);
        Log.v(TAG, "isLatencyLoggingEnabled : " + isLatencyLoggingEnabled);
        Log.v(TAG, "deviceName : " + deviceName);
        Log.v(TAG, "bandwidth : " + bandwidth);
        Log.v(TAG, "codecPerference : " + codecPreference);

        // Prepare the intent that will contain all required android specific data to be processed
        Intent intent = new Intent(this, PlayerActivity.class);
        // Every key is one of PlayerActivity's constants, which its onCreate reads back; a null
        // parameter arrives there as null.
        intent.putExtra(PlayerActivity.IP, serverIP);
        intent.putExtra(PlayerActivity.PORT, serverPORT);
        intent.putExtra(PlayerActivity.ColorSpaceString, colorSpace);
        intent.putExtra(PlayerActivity.ConnectionTimeoutString, connectionTimeoutString);
        // The recording flag comes from the current permission state, as "true" or "false", not
        // from a parameter.
        intent.putExtra(PlayerActivity.RecordingGrantedString, hasAudioRecordingPermission() ? "true":"false");
        intent.putExtra(PlayerActivity.PassthroughEnabledString, passthroughEnabled);
        intent.putExtra(PlayerActivity.IsLatencyLoggingEnabledString, isLatencyLoggingEnabled);
        intent.putExtra(PlayerActivity.DeviceNameString, deviceName);
        intent.putExtra(PlayerActivity.BandwidthString, bandwidth);
        intent.putExtra(PlayerActivity.CodecPreferenceString, codecPreference);
        intent.putExtra(PlayerActivity.JsonIceServerListString, JsonIceServerList);
        // Request code 2 is what onActivityResult matches to receive the stream-ending message.
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onNewIntent(Intent new_intent)
    {
      super.onNewIntent(new_intent);

      Log.v(TAG, "OnNewIntent");

      // Permissions are re-checked on each new intent only until the player has started; the
      // one-time dialog flag still keeps the request from repeating.
      if(!Have_Started_PlayerActivity)
      {
        handlePermissions();
      }
    }

    //##########################################################
    // Permission methods
    //##########################################################
    private void requestRequiredPermissions() 
    {
      // Only wanted permissions that are still missing go into the request; write access goes
      // through the settings screen instead. If nothing is missing, no dialog is requested, so
      // this request brings no onRequestPermissionsResult call.
      ArrayList<String> allPermissions = new ArrayList<>();
      if (weWantAudioRecording && !hasAudioRecordingPermission()) 
      {
        allPermissions.add(Manifest.permission.RECORD_AUDIO);
      }

        if (weWantEyeTracking && !hasEyeTrackingPermission())
        {
            allPermissions.add("com.oculus.permission.EYE_TRACKING");
        }

      if (!allPermissions.isEmpty()) 
      {
        ActivityCompat.requestPermissions(this, allPermissions.toArray(new String[0]), CLIENT_PERMISSIONS_REQUEST_CODE);
      }
    }

    private boolean hasAudioRecordingPermission() 
    {
      return ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasCameraAccessPermission()
    {
      return ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasEyeTrackingPermission()
    {
        return ActivityCompat.checkSelfPermission(this, "com.oculus.permission.EYE_TRACKING")==PackageManager.PERMISSION_GRANTED;
    }

    
    public boolean hasWriteToDiskPermission() 
    {
      // On this path the result is only Environment.isExternalStorageManager(); the two
      // runtime-permission checks are logged but do not affect the return value.
      if(Has_New_SDK_Behavior_For_Write)
      {
          boolean lIsExternalStorageManager = Environment.isExternalStorageManager();
          
          boolean lCheckOldWrite = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED;
          boolean lCheckNewWrite = ActivityCompat.checkSelfPermission(this, Manifest.permission.MANAGE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED;
          
          Log.v(TAG, "New behavior for writing to the disk. Write Permissions Granted: " + lIsExternalStorageManager
            + " Direct Access Check Old: " + lCheckOldWrite + " New: " + lCheckNewWrite);
          
          return lIsExternalStorageManager;
      }
      else
      {
          // On the older path, write access is just the WRITE_EXTERNAL_STORAGE runtime permission.
          boolean lOldBehavior = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED;
          Log.v(TAG, "Old behavior for writing to the disk. Write Permissions Granted: " + lOldBehavior);
          return lOldBehavior;
      }
    }

    private boolean areRequiredGeneralPermissionsGranted() 
    {
      // Each check starts true, so a feature that is not wanted counts as satisfied; with audio
      // wanted and granted but eye tracking wanted and denied, the result is false.
      boolean lIsAudioRecordingSameAsPreferences = true;
      boolean lIsEyeTrackingSameAsPreferences = true;
        
        if (weWantAudioRecording) 
        {
          // Also keeps the latest check in Recording_Granted, as the eye-tracking branch does in
          // Eye_Tracking_Granted.
          Recording_Granted = hasAudioRecordingPermission();
          lIsAudioRecordingSameAsPreferences = Recording_Granted;
        }
        
        if(weWantEyeTracking)
        {
            Eye_Tracking_Granted = hasEyeTrackingPermission();
            lIsEyeTrackingSameAsPreferences = Eye_Tracking_Granted;
        }
        
        return lIsAudioRecordingSameAsPreferences && lIsEyeTrackingSameAsPreferences;
    }
    
    private void handleWriteAccessInNewerSDKs()
    {
        if(Has_New_SDK_Behavior_For_Write)
        {
            
            if(weWantLatencyLogging)
            {
                if(!hasWriteToDiskPermission())
                {
                    // Opens the system all-files-access screen for this package, addressed as
                    // package:<name>; the return comes back through onActivityResult with code 1.
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
                    startActivityForResult(intent, CLIENT_WRITE_ACCESS_REQUEST_CODE); 
                    
                    User_Has_Been_Taken_To_Settings = true;
                }
            }
        }
    }
    
    private void handleGeneralPermissions()
    {
        // First check the state of the general permissions
        boolean areGeneralPermissionsGranted = areRequiredGeneralPermissionsGranted();
        // Granted permissions also set the dialog flag, so if one is revoked later this instance
        // does not ask again.
        if (areGeneralPermissionsGranted) 
        {
            // Permissions are granted, so carry on.
            Has_User_Responded_To_Permissions_Dialog = true;
        } 

        else if (!Has_User_Responded_To_Permissions_Dialog) 
        {
            requestRequiredPermissions();
            // Ensure that we only show the dialog once
            Has_User_Responded_To_Permissions_Dialog = true;
        }
    }
    
    private void handlePermissions()
    {
        // General permissions run first, so the runtime dialog is requested before the settings
        // screen opens; both steps run in the same pass without waiting for the dialog's answer.
        handleGeneralPermissions();
        handleWriteAccessInNewerSDKs();
    }
    
    @SuppressWarnings("BusyWait")
    public static void sendErrorMessage(String Error_Message) 
    {
        // Wait a second before forwarding the message to Unity
        try 
        {
                // Blocks the calling thread for one second, which is the main thread when called
                // from onActivityResult; an interruption is only printed, and the message is still
                // sent.
                Thread.sleep(1000);
        } 
        catch (InterruptedException e) 
        {
                System.err.format("InterruptedException : %s%n", e);
        }

        // UnitySendMessage calls the method NativeMessageReceived on the scene object named
        // StreamClientManager, passing the message as its string argument.
        UnityPlayer.UnitySendMessage( "StreamClientManager", "NativeMessageReceived", Error_Message);
        
        Log.v(TAG, "Unity Activity: sendErrorMessage(" + Error_Message + ")");
    }
}
