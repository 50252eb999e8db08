/*
 * Collects device identifiers from Android APIs: the IMEI, a serial or secure Android ID depending
 * on the SDK level, the wlan0 MAC address and the SIM serial. Each returns null when a permission,
 * service or SDK level does not allow it. getBestDeviceId chains the first three in order of
 * preference and prefixes the chosen value with "A!". Reading the IMEI, the SIM serial and, on
 * O-level devices, the serial needs READ_PHONE_STATE to be granted first; getSerial can wait for
 * that grant by blocking the calling thread.
 */
package com.solmetor.app.android.core.helper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class DeviceIdHelper {

    /**
     * Tries IMEI, then serial, then MAC, and returns the first non-empty one with "A!" prefixed,
     * or null when none is usable. Exceptions from the IMEI and MAC lookups are swallowed so that
     * the next source is tried.
     */
    public static String getBestDeviceId(final Context applicationContext, boolean waitForPermissions){
        String imei = null;
        try {
            imei = getImei(applicationContext);
        } catch(Exception e) {
        }
        if (imei != null && !imei.equals("")) {
            return "A!" + imei;
        }

        String serialNo = getSerial(applicationContext, waitForPermissions);
        if (serialNo != null && !serialNo.equals("") && !serialNo.toUpperCase().equals("UNKNOWN")) {
            return "A!" +serialNo;
        }

        String macAddress = null;
        try {
            macAddress = getWifiMacAddress();
        } catch(Exception e) {
        }
        // Because getWifiMacAddress falls back to a fixed literal address when no wlan0 interface
        // exists, null is returned here only if that lookup threw or the hardware address was
        // null.
        if (macAddress != null && !macAddress.equals(""))
        {
            return "A!" +macAddress;
        }
        return null;
    }



    /**
     * Returns null without touching TelephonyManager when the context is null or READ_PHONE_STATE
     * is not granted, so callers must request the permission first. Otherwise the result is
     * whatever getDeviceId reports, which may itself be null.
     */
    public static String getImei(final Context applicationContext) throws Exception {

        String imei = null;
        if(applicationContext == null || ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED){
            return null;
        }
        TelephonyManager telephonyManager = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            imei = telephonyManager.getDeviceId();
        }
        return imei;
    }
    
    
    /**
     * Reads the secure Android ID only on API 28 (P) and later; earlier levels and a null context
     * give null, so getSerial uses it only in its P-and-later branch.
     */
    public static String getSSAID(final Context applicationContext) {

        String deviceId = null;
        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P &&  applicationContext != null) {
            deviceId = Settings.Secure.getString(applicationContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }
    
    
    /**
     * Picks the source by SDK level. P and later return the Android ID; O up to P read
     * Build.getSerial once permission is granted; older levels use the Build.SERIAL field when it
     * is non-empty. Any other outcome is null.
     */
    public static String getSerial(final Context applicationContext, boolean waitForPermissions) {
        String serialNo = null;
        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            serialNo =  getSSAID(applicationContext);
        } else if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // With waitForPermissions set, this polls once a second with no limit, so the calling
            // thread blocks until the permission is granted or the thread is interrupted.
            while(waitForPermissions && ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                //wait for get Permission
                try {
                    Thread.sleep(1000);
                }
                catch(InterruptedException e){
                    // Re-setting the interrupt flag keeps the interruption visible to callers;
                    // breaking out falls through to the permission check, which leaves null if
                    // permission is still not granted.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                serialNo =  Build.getSerial();
        }
        else {
            if (Build.SERIAL != null && Build.SERIAL.length() > 0)
                serialNo =  Build.SERIAL;
        }
        return serialNo;
    }



    /**
     * Scans the interfaces for one named wlan0, ignoring case, and formats its hardware address as
     * upper-case hex pairs joined by colons, e.g. bytes 0x0A and 0xFF give "0A:FF". A null
     * hardware address gives an empty string.
     */
    public static String getWifiMacAddress() throws Exception {
        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        for (NetworkInterface intf : interfaces) {
            if (!intf.getName().equalsIgnoreCase("wlan0")) continue;

            byte[] mac = intf.getHardwareAddress();
            if (mac==null) return "";

            StringBuilder buf = new StringBuilder();
            for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
            // Drops the trailing colon left by the loop; the length check covers a zero-length
            // address, which leaves the buffer empty.
            if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
            return buf.toString();
        }
        // Reached only when no interface is named wlan0, so a fixed literal is returned instead of
        // null.
        return "02:00:00:00:00:00";
    }

    /**
     * Returns the SIM serial only on KitKat and later, with READ_PHONE_STATE granted and a
     * telephony service present; otherwise null.
     */
    public static String getSimCardID(final Context applicationContext) throws Exception {
        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT ) {
            if ((ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
                TelephonyManager tm = (TelephonyManager)applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null)
                    return tm.getSimSerialNumber();
            }
        }
        return null;
    }
}
