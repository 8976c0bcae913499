/*
 * Plays the Android side for MotAuthenticationService tests on the one Robolectric Application:
 * permissions, installed apps, settings, device policy, Bluetooth broadcasts, Messenger calls and
 * loopers. Setup helpers change that environment before or during a test. Drive helpers (send,
 * acl, location, startService) deliver input and then call settle(), so the service's worker and
 * main looper have finished when they return. broadcasts() turns the recorded broadcasts into
 * sorted labels and clears them, so each call sees only what came after the previous one.
 */
package com.motorola.authentication;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays Android's part for the service: its permissions, settings, the apps around it and its
 * threads.
 */
final class ServiceHost {

    static final String TRUSTED = "00:11:22:33:44:55";
    /**
     * A second trusted address lets tests check that one device leaving keeps the state while the
     * other stays connected.
     */
    static final String TRUSTED_2 = "66:77:88:99:AA:BB";
    static final String LOCATION_APP = "com.example.location";
    /**
     * Both app uids are at least 10000 (Process.FIRST_APPLICATION_UID), so they count as
     * application uids.
     */
    static final int LOCATION_APP_UID = 10050;
    static final String TRUSTED_DEVICES_APP = "com.example.trusteddevices";
    static final int TRUSTED_DEVICES_APP_UID = 10060;
    /**
     * The trusted devices app marks this feature as required, and the device is made to report it.
     */
    private static final String REQUIRED_FEATURE = "com.motorola.deviceauthenticator";

    private ServiceHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What Android grants this system app from its manifest. */
    static void grantSystemPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_CONNECT, Constants.AUTHENTICATION_PERMISSION);
    }

    /** A trusted devices app that TrustedDevices accepts. */
    static void installTrustedDevicesApp() {
        // The package gets a uid, the required feature, a granted AUTHENTICATION_PERMISSION and a
        // receiver guarded by that permission.
        PackageInfo info = new PackageInfo();
        info.packageName = TRUSTED_DEVICES_APP;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = TRUSTED_DEVICES_APP;
        info.applicationInfo.uid = TRUSTED_DEVICES_APP_UID;
        FeatureInfo feature = new FeatureInfo();
        feature.name = REQUIRED_FEATURE;
        feature.flags = FeatureInfo.FLAG_REQUIRED;
        info.reqFeatures = new FeatureInfo[] {feature};
        info.requestedPermissions = new String[] {Constants.AUTHENTICATION_PERMISSION};
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = TRUSTED_DEVICES_APP;
        receiver.name = TRUSTED_DEVICES_APP + ".StateReceiver";
        receiver.permission = Constants.AUTHENTICATION_PERMISSION;
        receiver.applicationInfo = info.applicationInfo;
        info.receivers = new ActivityInfo[] {receiver};
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.installPackage(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = receiver;
        // Without this entry, a query for ACTION_TRUSTED_STATE_CHANGE would find no receiver,
        // since installPackage alone does not register intent resolution.
        pm.addResolveInfoForIntent(new Intent(Constants.ACTION_TRUSTED_STATE_CHANGE), resolve);
        pm.setSystemFeature(REQUIRED_FEATURE, true);
    }

    /** Writes the trust list and the enable setting, as a trusted devices app does. */
    static void trust(boolean enabled, String... addresses) {
        // MotorolaSettings reads both values from Settings.System, so observers on either
        // setting's URI hear these writes.
        Settings.System.putString(app().getContentResolver(), "auth_device_list",
                String.join(",", addresses));
        Settings.System.putInt(app().getContentResolver(), "auth_devices_enabled", enabled ? 1 : 0);
    }

    /** The usual start: a trusted devices app, two trusted devices, the setting on. */
    static MotAuthenticationService startTrusted() {
        installTrustedDevicesApp();
        trust(true, TRUSTED, TRUSTED_2);
        MotAuthenticationService service = startService();
        // This discards the start's broadcasts, so callers see only what follows.
        broadcasts();
        return service;
    }

    /** The usual start, then a trusted device connected and a trusted location entered. */
    static MotAuthenticationService startConnectedAtLocation() throws RemoteException {
        MotAuthenticationService service = startTrusted();
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, TRUSTED);
        enterLocation(service);
        broadcasts();
        return service;
    }

    static MotAuthenticationService startService() {
        // Only create() runs, never onStartCommand; settle then lets the start's work on the
        // worker finish.
        MotAuthenticationService service =
                Robolectric.buildService(MotAuthenticationService.class).create().get();
        settle();
        return service;
    }

    static BluetoothDevice device(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /** An ACL_CONNECTED or ACL_DISCONNECTED broadcast for a device. */
    static void acl(String action, String address) {
        send(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device(address)));
    }

    /** A device policy that forbids trusted devices. */
    static void forbidByPolicy() {
        DevicePolicyManager dpm = app().getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app(), "Admin");
        shadowOf(dpm).setActiveAdmin(admin);
        // Both calls act on the admin made active just above; KEYGUARD_DISABLE_TRUST_AGENTS is the
        // feature the tests treat as forbidding trusted devices.
        dpm.setMaximumTimeToLock(admin, 60000);
        dpm.setKeyguardDisabledFeatures(admin, DevicePolicyManager.KEYGUARD_DISABLE_TRUST_AGENTS);
    }

    static int enabledSetting() {
        // Returns -1 when the setting was never written.
        return Settings.System.getInt(app().getContentResolver(), "auth_devices_enabled", -1);
    }

    /** Sends a trusted location message over the bound Messenger from uid; returns the reply. */
    static Message location(MotAuthenticationService service, int what, int uid, Bundle data)
            throws RemoteException {
        List<Message> replies = new ArrayList<>();
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        msg.replyTo = new Messenger(new Handler(Looper.getMainLooper(),
                reply -> replies.add(Message.obtain(reply))));
        // Only LOCATION_APP_UID gets a package, so a message from any other uid has no package
        // behind it.
        shadowOf(app().getPackageManager()).setPackagesForUid(LOCATION_APP_UID, LOCATION_APP);
        // The service's Binder.getCallingUid() returns this uid while it handles the message.
        ShadowBinder.setCallingUid(uid);
        new Messenger(service.onBind(new Intent())).send(msg);
        settle();
        // This throws IndexOutOfBoundsException when the service sent no reply.
        return replies.get(0);
    }

    static Message enterLocation(MotAuthenticationService service) throws RemoteException {
        return location(service, Constants.MSG_TRUSTED_LOCATION_ENTERED, LOCATION_APP_UID,
                new Bundle());
    }

    /** A package broadcast as Android sends it, for a package of an application uid. */
    static Intent packageIntent(String action, String packageName, int uid) {
        // Android sends package broadcasts with a package: URI, which is what is built here.
        return new Intent(action, Uri.fromParts("package", packageName, null))
                .putExtra(Intent.EXTRA_UID, uid);
    }

    static void send(Intent intent) {
        app().sendBroadcast(intent);
        settle();
    }

    /**
     * The service's broadcasts since the last call, as "device N", "location N", "unlock N"
     * (the keep-unlock state) and "policy", sorted: the main thread and the worker send them
     * side by side.
     */
    static List<String> broadcasts() {
        List<String> seen = new ArrayList<>();
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            // The state is -1 when the extra is absent, as on the policy broadcast.
            int state = sent.getIntExtra("extras_auth_device_state", -1);
            switch (sent.getAction()) {
                case Constants.ACTION_TRUSTED_STATE_CHANGE:
                    // A state broadcast that carries extra_trusted_locations is labelled as a
                    // location state; any other is labelled as a device state.
                    seen.add((sent.hasExtra("extra_trusted_locations") ? "location " : "device ")
                            + state);
                    break;
                case "com.motorola.authentication.ACTION_AUTH_DEVICE_CHANGE":
                    seen.add("unlock " + state);
                    break;
                case "com.motorola.authentication.ACTION_POLICY_CHANGED":
                    seen.add("policy");
                    break;
                default:
                    break;
            }
        }
        shadowOf(app()).clearBroadcastIntents();
        // Sorting makes the list independent of how the two threads interleaved.
        Collections.sort(seen);
        return seen;
    }

    /**
     * Runs the service's worker, then the main looper, until the main looper finds nothing that
     * the worker posted to it.
     */
    static void settle() {
        boolean busy;
        do {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Loopers of ended threads are skipped; of the rest, the service's worker is the
                // one expected here.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            // Busy is read before the main looper is idled. If the worker posted to main, the loop
            // runs once more, so work that main's handlers pass back to the worker also gets done.
            // It ends after a pass in which main had nothing queued.
            busy = !shadowOf(Looper.getMainLooper()).isIdle();
            ShadowLooper.idleMainLooper();
        } while (busy);
    }
}
