/*
 * Hosts the native isar-client library in a NativeActivity, taking the server address, port and
 * color space from the launching intent and exposing them, with a fixed timeout, through getters.
 * A non-empty error message marks a connection error, returns the text to the caller with result
 * code 2 and finishes. onDestroy then leaves the Unity activity open so it can show that error,
 * while a normal exit finishes the Unity activity as well.
 */
package com.valdefen.isar_client;

import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import io.sentry.Sentry;

public class PlayerActivity extends NativeActivity {
  public final static String TAG = "IsarClient";
  
  /* intent extra keys for the connection settings */
  public static String IP = "ISAR SERVER IP";
  public static String PORT = "ISAR SERVER PORT";
  public static String ColorSpace = "ISAR Color Space";

  private String ISARServerIP = "192.168.1.1";
  private String ISARServerPort = "9999";
  private String ISARColorSpace = "GL_SRGB8_ALPHA8";
  private final String DefaultConnectionTimeout = "20";
  private boolean ConnectionError = false;

  static {
    // Runs when the class loads, so the native library is in memory before any instance is
    // created.
    System.loadLibrary("isar-client");
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.v(TAG, "Player Activity OnCreate");
    Intent intent = getIntent();
    // Each extra replaces its field default; getStringExtra returns null when the extra is absent,
    // so a missing key leaves null rather than the default.
    ISARServerIP = intent.getStringExtra(IP);
    ISARServerPort = intent.getStringExtra(PORT);
    ISARColorSpace = intent.getStringExtra(ColorSpace);
    Log.v(TAG, "ISARServerIP: " + ISARServerIP);
    Log.v(TAG, "ISARServerPort: " + ISARServerPort);
    Log.v(TAG, "ISARColorSpace: " + ISARColorSpace);

    // The fields are filled before super.onCreate, which starts the native side, so the getters
    // already return the intent values at that point.
    super.onCreate(savedInstanceState);
  }


  protected void onStart() {
    super.onStart();
    Log.v(TAG, "Player Activity onStart");
  }

  protected void onResume() {
    super.onResume();
    Log.v(TAG, "Player Activity onResume");
  }

  protected void onPause() {
    super.onPause();
    Log.v(TAG, "Player Activity onPause");
  }

  protected void onStop() {
    super.onStop();
    Log.v(TAG, "Player Activity onStop");
  }
  protected void onDestroy() {
    super.onDestroy();
    // After an error the Unity activity must stay alive to receive the result and show the
    // message; otherwise closing the player closes the launcher too.
    if(!ConnectionError){

      // Relies on UnityActivity.onCreate having stored its instance.
      UnityActivity.unityActivityStaticInstance.finish();
    }
    Log.v(TAG, "Player Activity onDestroy");
  }



  public String getServerIP() {
    return ISARServerIP;
  }
  public String getServerPort() {
    return ISARServerPort;
  }
  public String getISARColorSpace() {
    return ISARColorSpace;
  }
  public String getDefaultConnectionTimeout() {
    return DefaultConnectionTimeout;
  }
  @Override
  public String getPackageName() {
    // Returns the name that UnityActivity.onCreate captured, which is null if that activity has
    // not been created.
    return UnityActivity.PACKAGE_NAME;
  }
  public void sendErrorMessageToUnityActivity(String message) {
    Log.v(TAG, "sendErrorMessageToUnityActivity");
    // An empty message is ignored and the player keeps running.
    if (!message.isEmpty())
    {
      Log.v(TAG, "sendErrorMessageToUnityActivity ---> " + message);
      ConnectionError = true;
      Intent intent = new Intent();
      intent.putExtra("MESSAGE", message);
      // UnityActivity.onActivityResult checks only the request code and reads the MESSAGE extra.
      setResult(2, intent);
      finish();
    }
  }

  public void sendExceptionMessageToSentry(String message){
    Log.v(TAG, "sendExceptionMessageToSentry in java");
    Sentry.captureMessage(message);
  }

}
