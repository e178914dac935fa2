/*
 * Hosts the native streaming client as a NativeActivity. It loads the isar-client library, copies
 * the connection settings that UnityActivity packs into the launch intent into string fields, and
 * exposes them through getters for the native side to read. onCreate also parses a JSON list of
 * ICE servers into IceServer objects. A non-empty message passed to finishPlayerActivity returns
 * result code 2 with that message to the caller and records the error. onDestroy then closes the
 * UnityActivity instance as well, unless such an error was recorded.
 */
package com.SydaTia.ISARClient;

import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerActivity extends
        NativeActivity 
{
    static 
    {
        // Runs once when the class is first loaded, so the native library is in place before any
        // instance of this activity starts its native side.
        System.loadLibrary("isar-client");
    }

    public static final String TAG = "IsarClient";

    /**
     * This default and the ones below it only hold until onCreate assigns each setting from
     * getStringExtra; a missing extra leaves null there, not the default.
     */
    private String		ISARServerIP 			      = "192.168.1.1";
    private String		ISARServerPort 			    = "9999";
    private String 		ISARColorSpace 			    = "GL_SRGB8_ALPHA8";
    private String 		DefaultConnectionTimeout= "10";
    private String 		ISARCodecPreference		  = "IsarCodecType_AUTO";
    private String 		ISARBandwidth			      = "50000";
    private String 		IsRecordingGranted 		  = "false";
    private String 		IsPassthroughEnabled 	  = "false";
    private String      JsonIceServerList       = "";
    /**
     * Stays null when the intent carries no ICE server JSON; otherwise it holds whatever entries
     * onCreate managed to parse.
     */
    private List<IceServer>  IceServerList;
    private String 		DeviceName;
    private String      ConnectionErrorMessage  = "";
    /**
     * Set only by finishPlayerActivity when it gets a non-empty message; onDestroy reads it to
     * decide whether to close UnityActivity as well.
     */
    private boolean     ConnectionError         = false;

    // Intent extra keys
    public static String IP 					                    = "ISAR SERVER IP";
    public static String PORT 					                  = "ISAR SERVER PORT";
    public static String ColorSpaceString 		            = "ISAR Color Space";
    public static String ConnectionTimeoutString         = "Connection Timeout";
    public static String CodecPreferenceString           = "CodecPreference";
    public static String BandwidthString				          = "Bandwidth";
    public static String RecordingGrantedString 		      = "RecordingGranted";
    public static String PassthroughEnabledString 		    = "PassthroughEnabled";
    public static String IsLatencyLoggingEnabledString 	= "IsLatencyLoggingEnabled";
    /**
     * This one is static, unlike the other settings, so UnityActivity.onRequestPermissionsResult
     * can write it without an instance; onCreate and onNewIntent here later overwrite it with the
     * intent extra.
     */
    public static String IsLatencyLoggingEnabled 	      = "false";
    public static String JsonIceServerListString         = "JsonIceServerList";
    public static final String DeviceNameString		      = "Device Name";

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        Log.v(TAG, "Player Activity OnCreate");
        Intent intent  = getIntent();

        // All extras are read before super.onCreate, because NativeActivity.onCreate starts the
        // native code, which may then call the getters below.
        ISARServerIP 					  = intent.getStringExtra(IP);
        ISARServerPort 					= intent.getStringExtra(PORT);
        ISARColorSpace 					= intent.getStringExtra(ColorSpaceString);
        DefaultConnectionTimeout    = intent.getStringExtra(ConnectionTimeoutString);
        IsRecordingGranted 			    = intent.getStringExtra(RecordingGrantedString);
        IsPassthroughEnabled 			  = intent.getStringExtra(PassthroughEnabledString);
        IsLatencyLoggingEnabled 		= intent.getStringExtra(IsLatencyLoggingEnabledString);

        // Store the attached device name, for initial settings
        DeviceName 						    = intent.getStringExtra(DeviceNameString);

        // Connection settings from android
        ISARBandwidth	  = intent.getStringExtra(BandwidthString);
        ISARCodecPreference = intent.getStringExtra(CodecPreferenceString);
        JsonIceServerList   = intent.getStringExtra(JsonIceServerListString);
                
        Log.v(TAG, "ISARServerIP: " + ISARServerIP);
        Log.v(TAG, "ISARServerPort: " + ISARServerPort);
        Log.v(TAG, "ISARColorSpace: " + ISARColorSpace);
        Log.v(TAG, "DefaultConnectionTimeout: " + DefaultConnectionTimeout);
        Log.v(TAG, "IsRecordingGranted: " + IsRecordingGranted);
        Log.v(TAG, "IsPassthroughEnabled: " + IsPassthroughEnabled);
        Log.v(TAG, "Device Name is: " + DeviceName);
        Log.v(TAG, "ISARBandwidth is: " + ISARBandwidth);
        Log.v(TAG, "ISARCodecPreference is: " + ISARCodecPreference);
        Log.v(TAG, "JsonIceServerList is: " + JsonIceServerList);

    // The expected shape is {"IceServers":[{"Url":..,"Username":..,"Credential":..}]}; each array
    // element becomes one IceServer in array order, so two elements give a two-entry list.
    if (JsonIceServerList != null) {
      try {
        // The list is created before parsing, so a failure part way, such as a missing Credential
        // in the second element, leaves only the first entry; a malformed top-level string leaves
        // it empty.
        IceServerList    = new ArrayList<>();
        JSONObject json = new JSONObject(JsonIceServerList);
        JSONArray iceServers = json.getJSONArray("IceServers");
        for (int i = 0; i < iceServers.length(); i++) {
          JSONObject jobject = iceServers.getJSONObject(i);
          IceServer lIceServer = new IceServer(jobject.getString("Url"), jobject.getString("Username"), jobject.getString("Credential"));
          IceServerList.add(lIceServer);
        }
        }
        catch (Exception ex) {
          // A parse error is only printed; startup continues with whatever the list holds at that
          // point.
          ex.printStackTrace();
         }
       }
        super.onCreate(savedInstanceState);
    }    
    
    @Override
    protected void onNewIntent(Intent intent) 
    {
      // Refreshes the same settings from an intent delivered to the running activity, but
      // JsonIceServerList and the parsed IceServerList keep the values set in onCreate.
      super.onNewIntent(intent);

      // Load and log the values of the new intent
      ISARServerIP 					  = intent.getStringExtra(IP);
      ISARServerPort 					= intent.getStringExtra(PORT);
      ISARColorSpace 					= intent.getStringExtra(ColorSpaceString);
      DefaultConnectionTimeout 	= intent.getStringExtra(ConnectionTimeoutString);
      IsRecordingGranted 			  = intent.getStringExtra(RecordingGrantedString);
      IsPassthroughEnabled 			= intent.getStringExtra(PassthroughEnabledString);
      IsLatencyLoggingEnabled 		= intent.getStringExtra(IsLatencyLoggingEnabledString);

      // Store the attached device name, for initial settings
      DeviceName 						  = intent.getStringExtra(DeviceNameString);

      // Connection settings from android
      ISARBandwidth		    = intent.getStringExtra(BandwidthString);
      ISARCodecPreference = intent.getStringExtra(CodecPreferenceString);
                
            Log.v(TAG, "ISARServerIP: " + ISARServerIP);
            Log.v(TAG, "ISARServerPort: " + ISARServerPort);
            Log.v(TAG, "ISARColorSpace: " + ISARColorSpace);
            Log.v(TAG, "DefaultConnectionTimeout: " + DefaultConnectionTimeout);
            Log.v(TAG, "IsRecordingGranted: " + IsRecordingGranted);
            Log.v(TAG, "IsPassthroughEnabled: " + IsPassthroughEnabled);
            Log.v(TAG, "Device Name is: " + DeviceName);
            Log.v(TAG, "ISARBandwidth is: " + ISARBandwidth);
            Log.v(TAG, "ISARCodecPreference is: " + ISARCodecPreference);    
    }


    @Override
    protected void onStart()
    {
        super.onStart();
        Log.v(TAG, "Player Activity onStart");
    }

    @Override
    protected void onResume() 
    {
        super.onResume();
        Log.v(TAG, "Player Activity onResume");
    }

    @Override
    protected void onPause() 
    {
        Log.v(TAG, "Player Activity onPause");
        super.onPause();
    }

    @Override
    protected void onStop() 
    {
        Log.v(TAG, "Player Activity onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() 
    {
        Log.v(TAG, "Player Activity onDestroy");
        // With a recorded stream-ending message, UnityActivity stays alive so it can receive that
        // message in onActivityResult; otherwise it is closed through the static instance set in
        // its onCreate.
        if(!ConnectionError)
        {
            Log.v(TAG, "unityActivityStaticInstance.finish()");
            UnityActivity.unityActivityStaticInstance.finish();
        }

        Log.v(TAG, "Player Activity super.onDestroy()");
        super.onDestroy();
    }
    
    public String getServerIP() 
    {
            return ISARServerIP;
    }
    
    public String getServerPort() 
    {
            return ISARServerPort;
    }
    
    public String getISARColorSpace() 
    {
        return ISARColorSpace;
    }
    
	@Override
	public String getPackageName() 
	{
		// Reports the package name captured in UnityActivity.onCreate instead of the system value;
		// it is null if that onCreate has not run in this process.
		return UnityActivity.PACKAGE_NAME;
	}

	public String getDeviceName() 
	{
		return DeviceName;
	}

	public void setDeviceName(String deviceName) 
	{
		DeviceName = deviceName;
	}
	
    public String getDefaultConnectionTimeout() 
    {
        return DefaultConnectionTimeout;
    }

	public String getCodecPreference() 
	{
		return ISARCodecPreference;
	}
	
	public String getBandwidth() 
	{
		return ISARBandwidth;
	}
	
	/**
	 * Like the other flag getters, returns the string "true" or "false" as it came in the intent,
	 * or null if the extra was missing, not a boolean.
	 */
	public String isRecordingGranted() 
	{
		return IsRecordingGranted;
	}
	
	public String isPassthroughEnabled() 
	{
		return IsPassthroughEnabled;
	}
	
	public String isLatencyLoggingEnabled() 
	{
		return IsLatencyLoggingEnabled;
	}
  public List<IceServer> getIceServerList()
  {
    return IceServerList;
  }

  public void finishPlayerActivity(String streamEndingMessage)
  {
    // An empty message does nothing, so the activity keeps running; a null message throws
    // NullPointerException here.
    if(!streamEndingMessage.isEmpty())
      {
        Log.v(TAG,"sendErrorMessageToUnityActivity ---> " + streamEndingMessage);

        ConnectionError = true;
        ConnectionErrorMessage = streamEndingMessage;

        // Pass back the error message to the calling activity
        Intent intent=new Intent();
        intent.putExtra("MESSAGE",streamEndingMessage);
        // UnityActivity.onActivityResult matches on request code 2, the code it used to start this
        // activity, and reads the MESSAGE extra set just above.
        setResult(2,intent);
        finish();
      }
  }

  public void sendExceptionMessageToSentry(String sentryException)
  {
    // Only logs a line; the argument is not used.
    Log.v(TAG, "Sentry has been removed and deprecated in our usage");
  }

  // ###################################################################
  // Parsed ICE server entry from the JSON list
  // ###################################################################
  public static class IceServer
  {
    /**
     * Package-private and set once by the constructor, so only classes in this package can read
     * them; no value is checked for null.
     */
    String url;
    String username;
    String credential;

    public IceServer(String prUrl, String prUsername, String prCredential)
    {
      url        = prUrl;
      username   = prUsername;
      credential = prCredential;
    }
  
  }
}
