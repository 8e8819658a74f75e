/*
 * A React Native bridge that starts or reuses a Belnovel session from JS credentials, requests S
 * Health permissions, lists supported peripherals and launches the camera, Bluetooth and Google
 * Fit activities. Each launch stores this module in the static BELNOVEL_INTERFACE on the UI thread
 * and then passes the credentials to the new activity as intent extras. The activities report back
 * through that static handle, and each callback turns its HashMap into a JSON string and emits it
 * on the device event emitter. A reading event clears the handle, while pairing and close events
 * leave it set.
 */
package com.hc360.myhealthcheck360;

import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;
import com.belnovel.mobile.aggregator.fit.BelnovelFitManager;
import com.belnovel.mobile.ble.BluetoothPeripheral;
import com.belnovel.mobile.ocr.OCRPeripheral;
import com.belnovel.mobile.shealth.SHealthManager;
import com.belnovel.mobile.shealth.SHealthSubscription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * React Native bridge exposed to JS as "HCBelnovelBridge". It starts the camera, Bluetooth and
 * Google Fit activities. Their results come back through the BelnovelInterface callbacks and are
 * forwarded to JS as device events.
 */
public class HCBelnovelModule extends ReactContextBaseJavaModule implements BelnovelInterface {

  /**
   * Held so that every callback can reach the device event emitter.
   */
  private ReactContext mReactContext;
  /**
   * Accumulates permission strings across calls and is never cleared, so repeated init calls add
   * nothing new because duplicate strings collapse in the set.
   */
  private Set<String> shealthPermissions = new HashSet<>();
  /**
   * Static so the launched activities can reach this module without a reference to it; it is null
   * before the first launch and after each delivered reading.
   */
  public static BelnovelInterface BELNOVEL_INTERFACE;
  /**
   * Static handle to the running Bluetooth activity, which React does not see as the current one.
   * It is set in the activity's onCreate and cleared in its onDestroy.
   */
  public static BelnovelBLEActivity BLE_ACTIVITY;
  
    public HCBelnovelModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
    }
    
    @Override
    public String getName() {
    return "HCBelnovelBridge";
  }
  
  /**
   * Must run before startActivity so the new activity sees a non-null BELNOVEL_INTERFACE.
   */
  private void initBelnovelInterface(){
    BELNOVEL_INTERFACE = this;
  }
  
  @ReactMethod
  public void initBelnovelSDKWithCredentials(ReadableMap map) {
      
      // Starts a session or reuses the stored one for the org_id, userId and access_token in map
      // before any S Health work.
      startBelnovelSession(map);
      
      // belnovel shealth subscriptions
      Log.d("belnovel shealth subscriptions ", SHealthManager.getInstance().getCurrentSubscriptions().toString());
      
      // Merges the permission strings of seven subscription sets, and a string shared by several
      // sets is kept once.
      shealthPermissions.addAll(Arrays.asList(SHealthSubscription.permissionStringsForSubscriptionSet(SHealthSubscription.SHealthSubscriptionSet.ROUTINE)));
      shealthPermissions.addAll(Arrays.asList(SHealthSubscription.permissionStringsForSubscriptionSet(SHealthSubscription.SHealthSubscriptionSet.DIABETES)));
      shealthPermissions.addAll(Arrays.asList(SHealthSubscription.permissionStringsForSubscriptionSet(SHealthSubscription.SHealthSubscriptionSet.WEIGHT)));
      shealthPermissions.addAll(Arrays.asList(SHealthSubscription.permissionStringsForSubscriptionSet(SHealthSubscription.SHealthSubscriptionSet.FITNESS)));
      shealthPermissions.addAll(Arrays.asList(SHealthSubscription.permissionStringsForSubscriptionSet(SHealthSubscription.SHealthSubscriptionSet.SLEEP)));
      shealthPermissions.addAll(Arrays.asList(SHealthSubscription.permissionStringsForSubscriptionSet(SHealthSubscription.SHealthSubscriptionSet.NUTRITION)));
      shealthPermissions.addAll(Arrays.asList(SHealthSubscription.permissionStringsForSubscriptionSet(SHealthSubscription.SHealthSubscriptionSet.BLOOD_PRESSURE)));
      
      Log.d("belnovel shealth Permissions ", shealthPermissions.toString());
      // The answer arrives asynchronously in the application's S Health listener, whose
      // onPermissionChange turns the accepted permissions into subscriptions.
      SHealthManager.getInstance().requestPermissions(shealthPermissions);
      
  }
  
  
  @ReactMethod
  public void removeHealthKitSubscriptions(){
      
      Log.d("removing belnovel shealth subscriptions", SHealthManager.getInstance().getCurrentSubscriptions().toString());
      // Subscriptions are removed while the session is still active, and the session is ended
      // afterwards.
      SHealthManager.getInstance().removeAllSubscriptions();
      Session.getInstance().endSession();
      
  }
  
  
  // google fit Methods
  
  @ReactMethod    
    public void subscribeToGoogleFitWithCredentials(final ReadableMap userCredentials) {
      
      // Needs a current React activity, and the intent is built and started on that activity's UI
      // thread.
      getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              initBelnovelInterface();
              Intent intent = new Intent(getCurrentActivity(), BelnovelGoogleFitActivity.class);
              // JS keys userId, org_id and access_token become the extras userId, orgId and
              // accessToken.
              intent.putExtra("userId", userCredentials.getString("userId"));
              intent.putExtra("orgId", userCredentials.getString("org_id"));
              intent.putExtra("accessToken", userCredentials.getString("access_token"));
              getCurrentActivity().startActivity(intent);
            }
          });
        }
  
  @ReactMethod
  public void unSubscribeToGoogleFit(){
      // Unsubscribes each currently subscribed data type before disconnecting the Fit manager.
      for (com.google.android.gms.fitness.data.DataType dType : BelnovelFitManager.INSTANCE.currentSubscriptions()) {
        BelnovelFitManager.INSTANCE.unsubscribe(dType);
      }
      BelnovelFitManager.INSTANCE.disconnect();
  }
  
  //SDK Methods
  
  public void startBelnovelSession(ReadableMap map){
      User currentUser = Session.getInstance().getUser();
      User newUser = new User(map.getString("org_id"), map.getString("userId"), map.getString("access_token"));
        
        // The session is reused only if a stored user exists and equals the new one, while a null
        // stored user (nothing saved yet) starts a new session.
        if(currentUser != null && currentUser.equals(newUser)){
          Log.d("belnovel user session exists", "reusing current session");
        } else {
          Log.d("belnovel user session not exists", "starting new session");
          Session.getInstance().startSessionWithUser(newUser);
        }  
  }
  
  
  @ReactMethod
  public void getSupportedBluetoothPeripheralsForType(String type, boolean isBluetoothEnabled, Callback onSuccess, Callback onFaliure) {
      
      // Matching is exact and case-sensitive, so "glucose" or an unknown string such as "Pulse"
      // stays None and None is passed to both lookups.
      Peripheral.PeripheralType peripheralType = Peripheral.PeripheralType.None;
       
       if (type.equals("Glucose")){
           peripheralType = Peripheral.PeripheralType.GlucoseMeter;
       } else if (type.equals("BloodPressure")){
           peripheralType = Peripheral.PeripheralType.BloodPressure;
       } else if (type.equals("HeartRate")){
           peripheralType = Peripheral.PeripheralType.HeartRate;
       } else if (type.equals("Weight")){
           peripheralType = Peripheral.PeripheralType.WeightScale;
       }
       
       // Each entry is a plain map, so Gson later writes the whole list as a JSON array of
       // objects.
       List peripheralList = new ArrayList();
       
       // OCR peripherals come first and carry fewer fields than Bluetooth ones.
       for(OCRPeripheral peripheral : OCRPeripheral.getPeripheralsForType(peripheralType)) {
          HashMap<String, Object> maps = new HashMap<>();
          maps.put("name", peripheral.getName());
          maps.put("peripheralID", String.valueOf(peripheral.getPeripheralID()));
          maps.put("type", String.valueOf(peripheral.getType()));
          maps.put("model", peripheral.getModel());
          maps.put("manufacturer", peripheral.getManufacturer());
          maps.put("imageURL", peripheral.getImageUrl());
          // An Integer, so it serializes as the number 0, and Bluetooth entries use 1.
          maps.put("isBluetoothDevice", 0);
          peripheralList.add(maps);
        }
        
        // Bluetooth entries are added only when the caller reports Bluetooth as enabled, so with
        // it off the result holds OCR peripherals alone.
        if(isBluetoothEnabled){
        for(BluetoothPeripheral blePeripheral: BluetoothPeripheral.getPeripheralsForType(peripheralType)) {
            Log.d("requires pairing", String.valueOf(blePeripheral.requiresPairing()));
            HashMap<String, Object> maps = new HashMap<>();
            maps.put("name", blePeripheral.getName());
            maps.put("peripheralID", String.valueOf(blePeripheral.getPeripheralID()));
            maps.put("type", String.valueOf(blePeripheral.getType()));
            maps.put("model", blePeripheral.getModel());
            maps.put("manufacturer", blePeripheral.getManufacturer());
            maps.put("imageURL", blePeripheral.getImageUrl());
            // Stored as the string "true" or "false", not a JSON boolean.
            maps.put("requiresPairing", String.valueOf(blePeripheral.requiresPairing()));
            maps.put("instructions", blePeripheral.getInstruction());
            maps.put("readingInstructions", blePeripheral.getReadingInstruction());
            maps.put("pairingInstructions", blePeripheral.getPairingInstruction());
            maps.put("version", blePeripheral.getVersion());
            maps.put("isBluetoothDevice", 1);
            peripheralList.add(maps);
        }
        }
        
        // Exactly one of the two callbacks is invoked, and an empty list (for example Bluetooth
        // off and no OCR peripheral for the type) yields failure code "101".
        if(peripheralList.size() > 0){
            Gson gson = new Gson();
            String json = gson.toJson(peripheralList);
            onSuccess.invoke("Success", json);
        } else {
            onFaliure.invoke("101", "Unable to fetch supported peripherals");
        }
  }
  
  @ReactMethod
  public void pairOCRPeripheralWithId(final String peripheralId, final ReadableMap userCredentials) {
        // Same launch sequence as Google Fit, with the chosen peripheralId added to the camera
        // activity's extras.
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
        
          initBelnovelInterface();
          Intent intent = new Intent(getCurrentActivity(), BelnovelCameraActivity.class);
          intent.putExtra("peripheralId", peripheralId);
          intent.putExtra("userId", userCredentials.getString("userId"));
          intent.putExtra("orgId", userCredentials.getString("org_id"));
          intent.putExtra("accessToken", userCredentials.getString("access_token"));
          getCurrentActivity().startActivity(intent);
            }
          });
  }
  
  @ReactMethod
  public void pairBluetoothPeripheralWithId(final String peripheralId, final ReadableMap userCredentials, final boolean isPaired) {
      // Launches the Bluetooth activity, which puts itself in BLE_ACTIVITY while it runs.
      getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
          initBelnovelInterface();
          Intent intent = new Intent(getCurrentActivity(), BelnovelBLEActivity.class);
          intent.putExtra("peripheralId", peripheralId);
          intent.putExtra("userId", userCredentials.getString("userId"));
          intent.putExtra("orgId", userCredentials.getString("org_id"));
          intent.putExtra("accessToken", userCredentials.getString("access_token"));
          getCurrentActivity().startActivity(intent);
            }
          });
  }
  
  @ReactMethod
  public void cancelBluetoothOperations() {
      // Finishing the running Bluetooth activity runs its onDestroy, which cancels the controller.
      final BelnovelBLEActivity bleActivity = BLE_ACTIVITY;
      // Reading the static field into a local once keeps the check and the finish call on the same
      // instance, and when no Bluetooth activity is running nothing happens.
      if (bleActivity != null) {
          bleActivity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                  // finish is posted to the activity's own UI thread because this bridge method
                  // may run on another thread.
                  bleActivity.finish();
              }
          });
      }
  }    
  
  
  /**
   * Emits the reading as JSON and then clears BELNOVEL_INTERFACE. No further callbacks reach this
   * module until another activity launch sets it again.
   */
  @Override
  public void receivedOcrData(HashMap data){
      // The map becomes a JSON object string, so JS listeners must parse the payload themselves.
      Gson gson = new Gson();
      String json = gson.toJson(data);
      mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("DataReceivedEvent", json);
      // Cleared only after the emit, so this call's own event is still delivered.
      BELNOVEL_INTERFACE = null;
  }
  
  /**
   * Pairing events leave BELNOVEL_INTERFACE set, so the reading that follows can still be
   * delivered.
   */
  @Override
  public void peripheralStartedPairing(HashMap data){
      Gson gson = new Gson();
      String json = gson.toJson(data);
      // Emitted as "PeripheralPairing", while the finished step uses "PeripheralPaired".
      mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("PeripheralPairing", json);
  }
  
  @Override
  public void peripheralFinishedPairing(HashMap data){
      Gson gson = new Gson();
      String json = gson.toJson(data);
      mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("PeripheralPaired", json);
  }
  
  @Override
  public void receivedBLEData(HashMap data){
      Gson gson = new Gson();
      String json = gson.toJson(data);
      // Uses the same "DataReceivedEvent" name as OCR readings, so one JS listener receives both
      // sources.
      mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("DataReceivedEvent", json);
      BELNOVEL_INTERFACE = null;
  }
  
  @Override
  public void closeCurrentActivity(){
      // Sends no payload and leaves BELNOVEL_INTERFACE set.
      mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("CloseActivityClick", null);
      
  }
  
  
}
