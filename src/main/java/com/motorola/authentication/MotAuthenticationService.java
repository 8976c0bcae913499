/*
 * Tracks whether a trusted Bluetooth device is connected or a trusted location is active, and
 * broadcasts the resulting trusted state along with a combined keep-unlocked flag. Broadcast
 * receivers, settings observers, Bluetooth profile proxies and the Messenger returned from onBind
 * all turn events into messages for MessageHandler, which runs the handle* methods one at a time
 * on mThread. There they update the connected and trusted MAC sets and mCurrentState.
 * sendDeviceAttachIntent (device path) and handleTrustedLocationStateChange (location path) each
 * post MSG_KEEP_DEVICE_UNLOCK, which merges a device bit and a location bit kept in shared
 * preferences. While a trusted device is connected, an alarm sends ACTION_DISCONNECT_ALL to
 * recheck the connections, and package receivers leave the trusted state when watched apps are
 * disabled, removed or cleared.
 */
package com.motorola.authentication;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IPowerManager;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.IWindowManager;

import com.motorola.android.provider.MotorolaSettings;
import com.motorola.authentication.utils.DeviceAuthCheckin;
import com.motorola.authentication.utils.DevicePolicyChecker;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/*
 * This is a service that relays broadcast listening for authentication devices
 * connecting or disconnecting to the device.
 *
 * For a change in trusted state a check is done to see if there are multiple connected devices. If there
 * are then the previous state is checked and sent only if it differs.
 *
 */

public class MotAuthenticationService extends Service {

    private static final String TAG = "MotAuthenticationService";

    /**
     * Message codes handled by MessageHandler; posting them instead of calling the handle* methods
     * directly keeps all state changes serialized on mThread.
     */
    private static final int MSG_CONNECTED_DEVICE_STATE_CHANGE = 1;
    private static final int MSG_AUTH_DEVICE_LIST_CHANGE = 2;
    private static final int MSG_AUTH_SERVICE_STATE_CHANGE = 3;
    private static final int MSG_SCAN_FOR_BT_DEVICES = 4;
    private static final int MSG_INITIAL_STATE = 5;
    private static final int MSG_POLICY_CHECK = 6;
    private static final int MSG_LOCK_DEVICE = 7;
    private static final int MSG_TRUSTED_LOCATION_STATE_CHANGE = 8;
    /**
     * arg1 is 1 to set or anything else to clear, and arg2 is the mask bit to change in the stored
     * keep-unlocked value.
     */
    private static final int MSG_KEEP_DEVICE_UNLOCK = 9;
    private static final int MSG_AUTH_DEVICE_DISCONNECT_ALL = 10;
    private static final int MSG_EXIT_TRUSTED_STATE = 11;

    /**
     * Preferences file and key holding the OR of TRUSTED_DEVICE_MASK and TRUSTED_LOCATION_MASK;
     * the MSG_INITIAL_STATE handling clears both bits each time the service is created.
     */
    private static final String AUTHENTICATION_PREFERENCES = "com.motorola.authentication.AuthService.preferences";
    private static final String DEVICE_UNLOCK_STATE = "com.motorola.authentication.AuthService.DeviceUnlockState";

    /**
     * Set to true only on broadcasts from the location path, so receivers can tell them from
     * device-path broadcasts that share the same action.
     */
    private static final String EXTRA_TRUSTED_LOCATIONS = "extra_trusted_locations";

    /**
     * Used as message arg1, as mCurrentState and as the broadcast extra; DEVICE_CONNECTED being 1
     * also makes it the set flag for MSG_KEEP_DEVICE_UNLOCK.
     */
    private static final int DEVICE_DISCONNECTED = 0;
    private static final int DEVICE_CONNECTED = 1;

    // Bluetooth profile ids scanned for already connected devices
    private static final int[] BLUETOOTH_PROFILES = new int[] {
            BluetoothProfile.HEADSET, BluetoothProfile.A2DP, BluetoothProfile.HEALTH,
            BluetoothProfile.HID_HOST, BluetoothProfile.PAN
    };

    /**
     * The recheck alarm waits at least 1,800,000 ms (30 minutes) and may be delivered up to 60,000
     * ms later; the two timeouts are defaults used only when the system settings are absent.
     */
    private static final int MIN_WAIT_ALARM_PERIOD_MS = 30 * 60 * 1000;
    private static final int MAX_RELAXATION_ALARM = 60 * 1000;
    private static final int SCREEN_OFF_TIMEOUT_MS = 60 * 1000;
    private static final int LOCK_SCREEN_TIMEOUT_MS = 5 * 1000;
    private static final int REQUEST_CODE_PENDING_INTENT = 1;
    /**
     * TRUSTED_LOCATION_ON equals 1, so passing the state straight through as arg1 sets the
     * location bit and OFF clears it.
     */
    static final int TRUSTED_LOCATION_OFF = 0;
    static final int TRUSTED_LOCATION_ON = 1;
    // mask states for handling keep device unlock request
    private static final int TRUSTED_DEVICE_MASK = 0x01;
    /**
     * Separate bits let each source hold the device unlocked on its own: with both on the stored
     * value is 3, and clearing the device bit leaves 2, which still broadcasts 1.
     */
    private static final int TRUSTED_LOCATION_MASK = 0x02;

    private ContentResolver mContentResolver;
    /**
     * MAC addresses of devices currently ACL-connected, trusted or not; duplicate connect reports
     * from several profiles collapse in the set.
     */
    private HashSet<String> mConnectedDeviceList;
    /* List of trusted device MAC addresses */
    private HashSet<String> mTrustedDeviceList;
    /**
     * Handler on mThread that every receiver and observer forwards to.
     */
    private MessageHandler mMsgHandler;
    private HandlerThread mThread;
    /**
     * Package receiver for the location path; it is non-null only while trusted location is on,
     * and handleDevicePolicyCheck uses that as its signal that location is active.
     */
    private BroadcastReceiver mActionPackageReceiver;
    private BluetoothAdapter mBluetoothAdapter;
    private AlarmManager mAlarmManager;
    /**
     * Last device-path state broadcast, DEVICE_CONNECTED or DEVICE_DISCONNECTED; the location path
     * never changes it.
     */
    private int mCurrentState;
    /**
     * Created on the first bind and then reused for every later bind.
     */
    private Messenger mTrustedLocationMessenger;
    /**
     * Refreshed by handleDevicePolicyCheck; it stays false until the first MSG_POLICY_CHECK runs,
     * so the feature reads as disabled until then.
     */
    private boolean mAllowedByPolicy;
    /**
     * Shared by both ActionPackageReceiver instances, whose onReceive also walks this filter's
     * action list to reject other actions.
     */
    private static final IntentFilter sPackageFilter;
    /**
     * Packages whose lifecycle events end trusted location; callers merge into it through
     * addMonitoredPackages, and it is cleared whenever location goes off.
     */
    private final Set<String> mMonitoredPackages = new HashSet<String>();
    private BroadcastReceiver mTrustedDeviceActionPackageReceiver;
    /**
     * Filled once in onCreate; while it is empty, DEVICE_CONNECTED and TRUSTED_LOCATION_ON are
     * both refused.
     */
    private final Set<String> mTrustedDevicesMonitoredPackages = new HashSet<String>();

    /**
     * Registered with AUTHENTICATION_PERMISSION, so only senders holding it can trigger these;
     * ACTION_DISCONNECT_ALL is also what the recheck alarm sends.
     */
    private static final String ACTION_LOCK_NOW = "com.motorola.deviceauthenticator.LOCK_NOW";
    private static final String ACTION_DISCONNECT_ALL = "com.motorola.authentication.ACTION_DISCONNECT_ALL";


    /**
     * Carries the combined keep-unlocked flag computed in handleKeepDeviceUnlockRequest.
     */
    private static final String ACTION_AUTH_DEVICE_CHANGE = "com.motorola.authentication.ACTION_AUTH_DEVICE_CHANGE";
    private static final String EXTRAS_AUTH_DEVICE_STATE = "extras_auth_device_state";

    /**
     * Selects which monitored package set an ActionPackageReceiver checks and what it does on a
     * match.
     */
    private enum TrustedType {
        DEVICE,
        LOCATION
    };

    static {
        // Package broadcasts carry a package: URI, and a filter with no data scheme matches only
        // intents without data, so addDataScheme is required for any of these actions to arrive.
        sPackageFilter = new IntentFilter();
        sPackageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        sPackageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        sPackageFilter.addAction(Intent.ACTION_PACKAGE_DATA_CLEARED);
        sPackageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        sPackageFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        sPackageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        sPackageFilter.addDataScheme("package");
    }

    /**
     * Each profile proxy reports devices that were already connected before the ACL receiver was
     * registered; every one is posted as a connect event, so the same MAC reported by two profiles
     * simply lands in the set once.
     */
    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (Constants.DEBUG) {
                Log.d(TAG, "Connected to BT profile " + profile);
            }

            /* List all connected BL devices for every profile */
            List<BluetoothDevice> devList = proxy.getConnectedDevices();
            Iterator<BluetoothDevice> iter = devList.iterator();
            while (iter.hasNext()) {
                BluetoothDevice dev = iter.next();
                String mac = dev.getAddress();
                if (Constants.DEBUG) {
                    Log.d(TAG, "Found connected device: " + mac + " prof: " + profile + " name: "
                            + dev.getName());
                }
                mMsgHandler.sendMessage(mMsgHandler.obtainMessage(MSG_CONNECTED_DEVICE_STATE_CHANGE,
                        DEVICE_CONNECTED, 0, mac));
            }
            // Only this one snapshot is needed, so the proxy is released right after the connected
            // list is read.
            mBluetoothAdapter.closeProfileProxy(profile, proxy);
        }

        public void onServiceDisconnected(int profile) {
            if (Constants.DEBUG) {
                Log.d(TAG, "Disconnected from BT profile " + profile);
            }
        }
    };

    /**
     * Both observers only post a message, so reloading settings and broadcasting happen on mThread
     * rather than on the observer's handler.
     */
    private final ContentObserver mDeviceListObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            mMsgHandler.sendMessage(mMsgHandler.obtainMessage(MSG_AUTH_DEVICE_LIST_CHANGE));
        }
    };

    private final ContentObserver mAuthEnableObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            mMsgHandler.sendMessage(mMsgHandler.obtainMessage(MSG_AUTH_SERVICE_STATE_CHANGE));
        }
    };

    /**
     * Runs on the main thread and only translates each action into a message, except
     * ACTION_DISCONNECT_ALL, which also re-arms the alarm from here.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {

            if (Constants.DEBUG)
                Log.d(TAG, "onReceiveIntent():: action = " + i.getAction());

            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(i.getAction())
                    || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(i.getAction())) {

                BluetoothDevice device = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // When the intent has no device extra, the address stays null and is passed on as
                // is.
                String macAddress = null;
                if (device != null) {
                    macAddress = device.getAddress();
                    if (Constants.DEBUG) {
                        Log.d(TAG, "Device info " + device.getName() + " - " + macAddress);
                    }
                }
                final int deviceState = BluetoothDevice.ACTION_ACL_CONNECTED.equals(i.getAction()) ? DEVICE_CONNECTED
                        : DEVICE_DISCONNECTED;

                mMsgHandler.sendMessage(mMsgHandler.obtainMessage(MSG_CONNECTED_DEVICE_STATE_CHANGE,
                        deviceState, 0, macAddress));
            } else if (DevicePolicyManager.ACTION_DEVICE_POLICY_MANAGER_STATE_CHANGED.equals(i
                    .getAction())) {
                mMsgHandler.sendEmptyMessage(MSG_POLICY_CHECK);
            } else if (ACTION_LOCK_NOW.equals(i.getAction())) {
                mMsgHandler.sendEmptyMessage(MSG_LOCK_DEVICE);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(i.getAction())) {
                // A missing state extra is treated like STATE_OFF, so every tracked connection is
                // dropped.
                int newState = i.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                if (newState == BluetoothAdapter.STATE_OFF || newState == Integer.MIN_VALUE) {
                    mMsgHandler.sendEmptyMessage(MSG_AUTH_DEVICE_DISCONNECT_ALL);
                }
            }  else if (ACTION_DISCONNECT_ALL.equals(i.getAction())) {
                if (Constants.DEBUG)
                    Log.d(TAG, "Action disconnect all received");
                // Alarm path: while anything is still connected the alarm is re-armed for another
                // period; if the adapter is still enabled, that is all that happens.
                if (mConnectedDeviceList != null && !mConnectedDeviceList.isEmpty()) {
                    setAuthAlarm();

                    if ((mBluetoothAdapter == null) || !mBluetoothAdapter.isEnabled()) {
                        // Adapter is not available, force a disconnect and rescan
                        mMsgHandler.sendEmptyMessage(MSG_AUTH_DEVICE_DISCONNECT_ALL);
                        mMsgHandler.sendEmptyMessage(MSG_SCAN_FOR_BT_DEVICES);
                    }
                } else if (Constants.DEBUG) {
                    Log.d(TAG, "Connected devices list is empty. No more checks now");
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        if (Constants.DEBUG)
            Log.d(TAG, "Creating service...");

        mCurrentState = DEVICE_DISCONNECTED;
        mTrustedDeviceList = new HashSet<String>();
        mConnectedDeviceList = new HashSet<String>();

        mThread = new HandlerThread("MotAuthenticationService");
        mThread.start();
        mMsgHandler = new MessageHandler(mThread.getLooper());
        mContentResolver = getContentResolver();
        mMsgHandler.sendEmptyMessage(MSG_INITIAL_STATE);
        // Runs on the main thread while mThread may already be handling messages, which is why the
        // trusted set is guarded by its own lock.
        loadDeviceList();
        mMsgHandler.sendEmptyMessage(MSG_POLICY_CHECK);

        // The true argument also notifies for descendant URIs of each setting.
        mContentResolver.registerContentObserver(MotorolaSettings
                .getUriFor("auth_device_list"), true,
                mDeviceListObserver);
        mContentResolver.registerContentObserver(MotorolaSettings
                .getUriFor("auth_devices_enabled"), true,
                mAuthEnableObserver);

        // Register broadcast receivers
        IntentFilter broadcastFilter = new IntentFilter();
        broadcastFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        broadcastFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        broadcastFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        broadcastFilter.addAction(DevicePolicyManager.ACTION_DEVICE_POLICY_MANAGER_STATE_CHANGED);
        registerReceiver(mBroadcastReceiver, broadcastFilter);

        IntentFilter controlFilter = new IntentFilter();
        controlFilter.addAction(ACTION_LOCK_NOW);
        controlFilter.addAction(ACTION_DISCONNECT_ALL);
        // Passing the permission means only broadcasters holding AUTHENTICATION_PERMISSION reach
        // the receiver for lock and disconnect-all.
        registerReceiver(mBroadcastReceiver, controlFilter,
                Constants.AUTHENTICATION_PERMISSION, null);

        /* BT adapter stuff... */
        mAlarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // The scan is posted only after the adapter field is set, so handleScanForBtDevices sees
        // it; messages handled earlier find mAlarmManager possibly still null, and the alarm
        // helpers return early in that case.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mMsgHandler.sendEmptyMessage(MSG_SCAN_FOR_BT_DEVICES);

        // The device path works only if trusted-device app packages exist; only then are the
        // package receiver and the last-state request receiver registered, and otherwise both
        // fields stay null.
        Collection<String> tdPackageNames = TrustedDevices.getTrustedDevicesAppPackageNames(this);
        if (tdPackageNames != null && !tdPackageNames.isEmpty()) {
            mTrustedDevicesMonitoredPackages.addAll(tdPackageNames);
            if (Constants.DEBUG) {
                Log.d(TAG, mTrustedDevicesMonitoredPackages.size()
                        + "packages to monitor in" + mTrustedDevicesMonitoredPackages);
            }
            mTrustedDeviceActionPackageReceiver = new ActionPackageReceiver(TrustedType.DEVICE);
            if (Constants.DEBUG) {
                Log.d(TAG, "registerReceiver mTrustedDeviceActionPackageReceiver");
            }
            registerReceiver(mTrustedDeviceActionPackageReceiver, sPackageFilter);

            mTrustedRequestReceiver = new TrustedRequestReceiver();
            if (Constants.DEBUG) {
                Log.d(TAG, "registerReceiver mTrustedRequestReceiver");
            }
            registerReceiver(mTrustedRequestReceiver,
                    sTrustedRequestFilter, Constants.AUTHENTICATION_PERMISSION, null);
        } else {
            if (Constants.DEBUG) {
                Log.d(TAG, "No package available to handle TD notifications");
            }
        }
    }

    /**
     * Registered only when trusted-device packages exist, and it answers last-state requests by
     * replaying mLastActionTrustedStateChange.
     */
    private BroadcastReceiver mTrustedRequestReceiver;
    private static final IntentFilter sTrustedRequestFilter;
    static {
        sTrustedRequestFilter = new IntentFilter();
        sTrustedRequestFilter.addAction(Constants.ACTION_REQUEST_LAST_TRUSTED_STATE_CHANGE);
    }

    /**
     * Both conditions must hold: a setting of 1 with mAllowedByPolicy false still returns false.
     */
    public boolean isUnlockWithAuthenticationDeviceEnabled() {
        boolean setState = getAuthenticationDeviceEnabledSetting();
        if (Constants.DEBUG) {
            Log.d(TAG, "Enable state: " + setState + "Policy: " + mAllowedByPolicy);
        }
        return setState && mAllowedByPolicy;
    }

    private boolean getAuthenticationDeviceEnabledSetting() {
        // A missing setting reads as 0, meaning disabled.
        return MotorolaSettings.getInt(mContentResolver,
                "auth_devices_enabled", 0) != 0;
    }

    private boolean setAuthenticationDeviceEnabledSetting(boolean enabled) {
        // Returns whatever the settings write reports.
        return MotorolaSettings.putInt(getContentResolver(),
                "auth_devices_enabled", enabled ? 1 : 0);
    }

    /**
     * The trusted list is reloaded first, so the desired state reflects the current settings; a
     * broadcast goes out only on a change, for example when the feature is turned off while a
     * trusted device is connected (change 0, current 1).
     */
    private void handleAuthServiceEnabled() {
        boolean enabled = isUnlockWithAuthenticationDeviceEnabled();
        int change = DEVICE_DISCONNECTED;

        loadDeviceList();
        if (enabled && isTrustedDeviceConnected()) {
            change = DEVICE_CONNECTED;
        }

        if (Constants.DEBUG) {
            Log.d(TAG, "handleAuthServiceEnabled " + enabled + " " + change);
        }

        if (mCurrentState != change) {
            sendDeviceAttachIntent(change);
        }
    }

    /**
     * Requests a proxy for each of the five listed profiles; the results arrive asynchronously in
     * mProfileListener, and a refused profile is logged while the rest are still requested.
     */
    private void handleScanForBtDevices() {
        if (Constants.DEBUG) {
            Log.d(TAG, "Scanning BT devices");
        }

        if ((mBluetoothAdapter != null) && mBluetoothAdapter.isEnabled()) {
            for (int profile : BLUETOOTH_PROFILES) {
                if (!mBluetoothAdapter.getProfileProxy(this, mProfileListener, profile)) {
                    if (Constants.DEBUG) {
                        Log.w(TAG, "BT profile proxy is not available for " + profile);
                    }
                }
            }
        } else if (Constants.DEBUG) {
            Log.d(TAG, "Bluetooth adapter is not available");
        }
    }

    /**
     * Reloads the trusted list after it is edited in settings; when nothing is connected it
     * returns without broadcasting and leaves mCurrentState as is.
     */
    private void handleAuthDevicesChange() {
        int change = DEVICE_DISCONNECTED;

        loadDeviceList();
        if (!mConnectedDeviceList.isEmpty()) {
            /* If devices disconnected && or/not enabled, we broadcast disconnect state */
            if (isUnlockWithAuthenticationDeviceEnabled() && isTrustedDeviceConnected())
                change = DEVICE_CONNECTED;

            if (Constants.DEBUG) {
                Log.d(TAG, "handleAuthDevicesChange " + change);
            }

            // Example: the only connected trusted MAC is removed from the list, so change stays 0
            // against a current 1 and a disconnected broadcast goes out.
            if (mCurrentState != change) {
                sendDeviceAttachIntent(change);
            }
        }
    }

    /**
     * The connected set is updated before any check, so isTrustedDeviceConnected already reflects
     * this event; untrusted devices are tracked but never cause a broadcast.
     */
    private void handleAuthDeviceStateChange(int state, String macAddr) {

        if (Constants.DEBUG)
            Log.d(TAG, "handleAuthDeviceStateChange with state " + state + " MacAddr =" + macAddr
                    + " mCurrentState = " + mCurrentState);

        if (state == DEVICE_CONNECTED) {
            mConnectedDeviceList.add(macAddr);
        } else {
            mConnectedDeviceList.remove(macAddr);
        }

        /*
         * If the device is not trusted, we have no use for it. Else broadcast
         * from here
         */
        if (isDeviceTrusted(macAddr)) {
            if (mCurrentState != state && isUnlockWithAuthenticationDeviceEnabled()) {
                // send state change unless current device get disconnected and
                // there
                // are other trusted devices are connected
                if (state != DEVICE_DISCONNECTED || !isTrustedDeviceConnected()) {
                    if (Constants.DEBUG) {
                        Log.d(TAG, "ready to change the state currenState = " + mCurrentState
                                + " change = " + state);
                    }
                    sendDeviceAttachIntent(state);
                }
            }
        } else if (Constants.DEBUG) {
            Log.d(TAG, "This device is NOT trusted!");
        }
    }

    /**
     * Steps in order: refresh the flag, switch the setting off, force a disconnected broadcast,
     * turn location off, then relay the policy change; the keep-unlock messages queued by these
     * steps then see the updated flag.
     */
    private void handleDevicePolicyCheck() {
        mAllowedByPolicy = DevicePolicyChecker.trustedDevicesAllowed(this);
        if (!mAllowedByPolicy && getAuthenticationDeviceEnabledSetting()) {
            if (Constants.DEBUG) {
                Log.d(TAG, "Policy is disabling feature");
            }
            setAuthenticationDeviceEnabledSetting(false);
        }

        if (!mAllowedByPolicy && mCurrentState == DEVICE_CONNECTED) {
            if (Constants.DEBUG) {
                Log.d(TAG, "Trusted device disconnect by policy");
            }
            /* This looks fishy, but it will force a call to propagate policy changes down */
            sendDeviceAttachIntent(DEVICE_DISCONNECTED);
        }

        // mActionPackageReceiver being non-null means trusted location is currently on.
        if (!mAllowedByPolicy && (mActionPackageReceiver != null)) {
            /* Same for trusted locations, force state to disconnect */
            handleTrustedLocationStateChange(TRUSTED_LOCATION_OFF, null);
        }

        sendPolicyChangeIntent();
    }

    /**
     * Turns the setting off and broadcasts disconnected only if the device path currently reports
     * connected.
     */
    private void handleDisableTrustedDevices() {
        if (Constants.DEBUG) {
            Log.d(TAG, "disableTrustedDevices");
        }

        setAuthenticationDeviceEnabledSetting(false);
        if (mCurrentState == DEVICE_CONNECTED) {
            sendDeviceAttachIntent(DEVICE_DISCONNECTED);
        }
    }

    /**
     * Read-modify-write of the stored bit set: a state of 1 ORs in the source bits and any other
     * state clears them, for example stored 1, source 2, state 1 gives 3.
     */
    private void handleKeepDeviceUnlockRequest(int state, int source) {
        int deviceUnlockState = 0;
        if (Constants.DEBUG) {
            Log.d(TAG, "handleKeepDeviceUnlockRequest:  " + state +  " by: " + source);
        }
        SharedPreferences pref = getApplicationContext().getSharedPreferences(
                AUTHENTICATION_PREFERENCES, Context.MODE_PRIVATE);
        deviceUnlockState = pref.getInt(DEVICE_UNLOCK_STATE, 0);

        // update the state variable
        if(state == 1){
            deviceUnlockState = deviceUnlockState | source;
        }else{
            deviceUnlockState = deviceUnlockState & ~source ;
        }
        if (Constants.DEBUG) {
            Log.d(TAG, "handleKeepDeviceUnlockRequest:  "  + " unlockState: " + deviceUnlockState);
        }
        //Commit the edits!
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(DEVICE_UNLOCK_STATE, deviceUnlockState);
        // apply writes to disk in the background but updates the in-memory value at once, so the
        // next message on this thread reads the new bits.
        editor.apply();

        /* Broadcast the combined keep-unlocked state */
        Intent i = new Intent(ACTION_AUTH_DEVICE_CHANGE);
        // Reports 0 when no bit is set or when policy disallows the feature, even if bits remain
        // stored.
        i.putExtra(EXTRAS_AUTH_DEVICE_STATE, (deviceUnlockState == 0 || !mAllowedByPolicy) ? 0 : 1);
        sendBroadcast(i, Constants.AUTHENTICATION_PERMISSION);
    }

    private void handleDeviceLockRequest() {
        // Both system services are looked up by name; if either is missing the lock is skipped,
        // but the manual lock is still logged below.
        IPowerManager powerManager = IPowerManager.Stub.asInterface(ServiceManager.getService(Context.POWER_SERVICE));
        IWindowManager windowManager = IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
        if (powerManager != null && windowManager != null) {
            try {
                // The screen is put to sleep first and the keyguard is then locked, and a remote
                // failure in either is only logged.
                powerManager.goToSleep(SystemClock.uptimeMillis(), 0, 0);
                windowManager.lockNow(null);
            } catch (RemoteException e) {
                Log.e(TAG, "onReceive(): Error locking the device: " + e);
            }
        }
        DeviceAuthCheckin checkin = DeviceAuthCheckin.getInstance();
        if(checkin != null) {
            checkin.logManualLock(getApplicationContext());
        }
    }

    private boolean isDeviceTrusted(String macAddr) {
        // Locked because loadDeviceList may rebuild the set on the main thread during onCreate.
        synchronized (mTrustedDeviceList) {
            boolean ret = mTrustedDeviceList.contains(macAddr);
            if (Constants.DEBUG) {
                Log.d(TAG, "dev " + macAddr + " " + ret);
            }
            return ret;
        }
    }

    /**
     * Rebuilds the set from scratch on each call; a null array leaves it empty, so no device
     * counts as trusted.
     */
    private void loadDeviceList() {
        synchronized (mTrustedDeviceList) {
            mTrustedDeviceList.clear();

            String deviceList[] = MotorolaSettings.getStringArray(mContentResolver,
                    "auth_device_list");
            if (deviceList != null) {
                for (int i = 0; i < deviceList.length; i++) {
                    mTrustedDeviceList.add(deviceList[i]);
                }
            }
            if (Constants.DEBUG) {
                Log.d(TAG, "Loaded trusted dev " + dumpHashSet(mTrustedDeviceList));
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // One Messenger, backed by a TrustedLocationHandler holding this service, serves every
        // bind.
        if (mTrustedLocationMessenger == null) {
            mTrustedLocationMessenger = new Messenger(new TrustedLocationHandler(this));
        }
        return mTrustedLocationMessenger.getBinder();
    }

    /**
     * Central sink for device-path state: a connected state is refused unless trusted-device
     * packages exist and every one of them is enabled, and otherwise the state is stored, the
     * alarm is armed or cancelled, the device bit is updated and the change is broadcast.
     */
    private void sendDeviceAttachIntent(int attach) {
        if (Constants.DEBUG) {
            Log.d(TAG, "Broadcast status " + attach);
        }
        if (attach == DEVICE_CONNECTED && (mTrustedDevicesMonitoredPackages.isEmpty()
                || !isTrustedDeviceAppEnabled())) {
            // If no trusted device packages are available to *notify* for changes
            // Or, If any of the Trusted Device Application is not available/enabled
            // Ignore and do not set the state to TRUSTED_DEVICE
            if (Constants.DEBUG) {
                Log.d(TAG, "Trusted deviceAppp is not enabled, ignore DEVICE_CONNECTED");
            }
             // The refusal leaves mCurrentState untouched; MSG_EXIT_TRUSTED_STATE later disables
             // the setting and turns location off.
             mMsgHandler.sendMessage(mMsgHandler.obtainMessage(MSG_EXIT_TRUSTED_STATE));
        } else {
            mCurrentState = attach;

            if (mCurrentState == DEVICE_CONNECTED) {
                setAuthAlarm();
            } else {
                stopAuthAlarm();
            }

            // DEVICE_CONNECTED (1) sets the device bit and DEVICE_DISCONNECTED clears it.
            mMsgHandler.sendMessage(mMsgHandler.obtainMessage(MSG_KEEP_DEVICE_UNLOCK,
                    mCurrentState, TRUSTED_DEVICE_MASK));
            final Intent intent = new Intent(Constants.ACTION_TRUSTED_STATE_CHANGE);
            intent.putExtra(EXTRAS_AUTH_DEVICE_STATE, attach);
            sendBroadcast(intent, Constants.AUTHENTICATION_PERMISSION);
            // Kept for replay by TrustedRequestReceiver and on app replacement; the location path
            // writes the same field, so it holds whichever broadcast went out last.
            mLastActionTrustedStateChange = intent;
        }
    }

    private void sendPolicyChangeIntent() {
        if (Constants.DEBUG) {
            Log.d(TAG, "Relaying policy change");
        }
        // Relays the change only to holders of AUTHENTICATION_PERMISSION.
        Intent intent = new Intent(DevicePolicyChecker.ACTION_POLICY_CHANGED);
        sendBroadcast(intent, Constants.AUTHENTICATION_PERMISSION);
    }

    private boolean isTrustedDeviceConnected() {

        // Returns false early if either set is empty; otherwise it returns true on the first
        // connected MAC found in the trusted set, for example connected {A, X} with trusted {A}
        // gives true.
        if (mConnectedDeviceList.isEmpty() || mTrustedDeviceList.isEmpty()) {
            if (Constants.DEBUG) {
                Log.d(TAG, "No trusted or connected devices");
            }
            return false;
        }

        String connDevice = null;
        Iterator<String> iter = mConnectedDeviceList.iterator();

        while (iter.hasNext()) {
            connDevice = iter.next();
            if (isDeviceTrusted(connDevice)) {
                if (Constants.DEBUG) {
                    Log.d(TAG, "Trusted " + connDevice);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Null until the first trusted-state broadcast, which the MSG_INITIAL_STATE handling sends
     * soon after creation.
     */
    private Intent mLastActionTrustedStateChange;

    /**
     * @return TRUSTED_LOCATION_STATE_CHANGE_SUCCESS if the requested state was applied, FAILURE if
     * a request for ON was refused
     */
    int handleTrustedLocationStateChange(int state, Bundle bundle) {
        // While policy disallows the feature, any non-OFF request is turned into OFF; the OFF
        // broadcast still goes out, but the call reports failure.
        boolean isActionChangedByDpm = false;
        if (Constants.DEBUG) {
            Log.d(TAG, "Broadcast send for trusted location:  " + state);
        }
        if (!mAllowedByPolicy && state != TRUSTED_LOCATION_OFF) {
            isActionChangedByDpm = true;
            state = TRUSTED_LOCATION_OFF; // overriding the state to OFF.
        }

        if (state == TRUSTED_LOCATION_ON) {
            // ON needs location packages to watch, trusted-device packages, and every
            // trusted-device package enabled; if any is missing, failure is returned before any
            // bit change or broadcast.
            if (isMonitoredPackageEmpty() || mTrustedDevicesMonitoredPackages.isEmpty()
                    || !isTrustedDeviceAppEnabled()) {
                if (Constants.DEBUG) {
                    Log.d(TAG, "TRUSTED_LOCATION_ON Failure. Monitored packages list is empty");
                }
                // If no trusted device packages are available to *notify* for changes
                // Or, If any of the Trusted Device Application is not available/enabled
                // exit and do not set the location to TRUSTED_LOCATION
                return Constants.TRUSTED_LOCATION_STATE_CHANGE_FAILURE;
            }
            // Registered once, so repeated ON requests reuse the same receiver.
            if (mActionPackageReceiver == null) {
                mActionPackageReceiver = new ActionPackageReceiver(TrustedType.LOCATION);
                if (Constants.DEBUG) {
                    Log.d(TAG, "registerReceiver mActionPackageReceiver");
                }
                registerReceiver(mActionPackageReceiver, sPackageFilter);
            }
        } else {
            // Any state other than TRUSTED_LOCATION_ON takes this path; an OFF request when no
            // receiver is registered, as at start-up, ends up in the catch and is not treated as
            // an error.
            try {
                unregisterReceiver(mActionPackageReceiver);
            } catch (IllegalArgumentException e) {
                if (Constants.DEBUG) {
                    Log.d(TAG, "Receiver not registered. So cannot unregister");
                }
                // do not rethrow.
            }
            mActionPackageReceiver = null;
            if (Constants.DEBUG) {
                Log.d(TAG, "CLEAR_MONITORED_PACKAGE");
            }
            clearMonitoredPackages();
        }
        // Sets the location bit for ON and clears it for everything else, because
        // handleKeepDeviceUnlockRequest sets bits only when arg1 is 1.
        mMsgHandler.sendMessage(mMsgHandler.obtainMessage(MSG_KEEP_DEVICE_UNLOCK,
                state, TRUSTED_LOCATION_MASK));
        Parcelable intentParam = null;
        // The caller may pass a pending intent in the bundle, which is forwarded in the broadcast;
        // with no bundle the extra is null.
        if (bundle != null) {
            intentParam = bundle.getParcelable(Constants.EXTRA_ASSIST_PENDING_INTENT);
        }
        final Intent intent = new Intent(Constants.ACTION_TRUSTED_STATE_CHANGE);
        intent.putExtra(EXTRAS_AUTH_DEVICE_STATE, state);
        intent.putExtra(Constants.EXTRA_ASSIST_PENDING_INTENT, intentParam);
        intent.putExtra(EXTRA_TRUSTED_LOCATIONS, true);
        sendBroadcast(intent, Constants.AUTHENTICATION_PERMISSION);
        mLastActionTrustedStateChange = intent;
        return isActionChangedByDpm ? Constants.TRUSTED_LOCATION_STATE_CHANGE_FAILURE
                : Constants.TRUSTED_LOCATION_STATE_CHANGE_SUCCESS;
    }

    private void clearMonitoredPackages() {
        mMonitoredPackages.clear();
    }

    protected void addMonitoredPackages(Collection<String> packagenames) {
        // Null or empty input is ignored, and names are merged into the set rather than replacing
        // it.
        if (packagenames == null || packagenames.isEmpty())
            return;
        mMonitoredPackages.addAll(packagenames);
        if (Constants.DEBUG) {
            Log.d(TAG, "addMonitoredPackages - updated mMonitoredPackages: " + mMonitoredPackages);
        }
    }

    protected boolean isMonitoredPackageEmpty() {
        return mMonitoredPackages.isEmpty();
    }

    /**
     * Resolves the packages sharing the uid; when the package manager returns none, it falls back
     * to the name taken from the intent URI, then checks the set that matches the type, returning
     * true if any one package matches.
     */
    private boolean isPackageMonitored(int uid, String packageNamefromScheme, TrustedType trustedType) {
        PackageManager pm = getPackageManager();
        String[] packagesarray = pm.getPackagesForUid(uid);
        if ((packagesarray == null) && !packageNamefromScheme.isEmpty()) {
            packagesarray = new String[]
            {
                packageNamefromScheme
            };
        }

        if (packagesarray != null) {
            if (trustedType == TrustedType.LOCATION) {
                for (String packageName : packagesarray) {
                    if (mMonitoredPackages.contains(packageName)) {
                        return true;
                    }
                }
            } else if (trustedType == TrustedType.DEVICE) {
                for (String packageName : packagesarray) {
                    if (mTrustedDevicesMonitoredPackages.contains(packageName)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true only if every package in the set is installed and either enabled or in its
     * default state; an empty set gives true, which is why callers check for emptiness separately.
     */
    private boolean isTrustedDeviceAppEnabled() {
        for (String packageName : mTrustedDevicesMonitoredPackages) {
            try {
                int enabledSetting = getPackageManager().getApplicationEnabledSetting(packageName);
                if (enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        || enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                    continue; // check for other monitored packages
                }
                if (Constants.DEBUG) {
                    Log.d(TAG, "Monitored package present but disabled: " + packageName);
                }
            } catch (IllegalArgumentException e) {
                if (Constants.DEBUG) {
                    Log.d(TAG, "Monitored package not present: " + packageName);
                }
            }
            return false;
        }
        return true;
    }

    private static final String dumpHashSet(HashSet<String> hs) {
        // Prints the set's elements, or an empty string for null.
        return hs == null ? "" : hs.toString();
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {

        // Callers without the DUMP permission get only a denial line with their pid and uid.
        if (checkCallingOrSelfPermission(Manifest.permission.DUMP) != PackageManager.PERMISSION_GRANTED) {

            pw.println("Permission Denial: can't dump Mot Auth service from from pid=" + Binder.getCallingPid()
                    + ", uid=" + Binder.getCallingUid());
            return;
        }

        int trustedDevices = 0, connectedDevices = 0;

        synchronized (this) {

            pw.println("Mot Auth service state: " + mCurrentState);

            // MAC addresses are printed only in debug builds; otherwise only the counts are shown.
            if (Constants.DEBUG) {
                pw.println("Currently connected: " + dumpHashSet(mConnectedDeviceList));
                pw.println("The list: " + dumpHashSet(mTrustedDeviceList));
            } else {
                if (mConnectedDeviceList != null)
                    connectedDevices = mConnectedDeviceList.size();

                if (mTrustedDeviceList != null)
                    trustedDevices = mTrustedDeviceList.size();

                pw.println("Currently connected devices " + connectedDevices);
                pw.println("Currently trusted devices " + trustedDevices);
            }
        }
        // Read outside the synchronized block; it combines the current setting with the policy
        // flag.
        pw.println("Enabled status: " + isUnlockWithAuthenticationDeviceEnabled());
    }

    @Override
    public void onDestroy() {

        mContentResolver.unregisterContentObserver(mDeviceListObserver);
        mContentResolver.unregisterContentObserver(mAuthEnableObserver);
        // The location package receiver is registered only while trusted location is on. Without
        // trusted device app packages the last two are null, and the catch takes what that throws.
        try {
            unregisterReceiver(mBroadcastReceiver);
            if (mActionPackageReceiver != null) {
                unregisterReceiver(mActionPackageReceiver);
            }
            mTrustedLocationMessenger = null;
            unregisterReceiver(mTrustedDeviceActionPackageReceiver);
            unregisterReceiver(mTrustedRequestReceiver);
        } catch (Exception e) {
        }

        // Cancelling here stops a pending recheck from sending ACTION_DISCONNECT_ALL after the
        // service is gone.
        stopAuthAlarm();
        // Quitting the looper discards any messages still queued for MessageHandler.
        mThread.quit();
        super.onDestroy();
    }

    /**
     * Dispatches each message code to its handler; since all of them run on mThread, no two
     * handlers overlap.
     */
    private class MessageHandler extends Handler {

        MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONNECTED_DEVICE_STATE_CHANGE:
                    handleAuthDeviceStateChange(msg.arg1, (String)msg.obj);
                    break;
                case MSG_AUTH_DEVICE_LIST_CHANGE:
                    handleAuthDevicesChange();
                    break;
                case MSG_AUTH_SERVICE_STATE_CHANGE:
                    handleAuthServiceEnabled();
                    break;
                case MSG_SCAN_FOR_BT_DEVICES:
                    handleScanForBtDevices();
                    break;
                case MSG_INITIAL_STATE:
                    // Device off and then location off, which also clears both keep-unlock bits
                    // and sets the first replayable broadcast.
                    sendDeviceAttachIntent(DEVICE_DISCONNECTED);
                    handleTrustedLocationStateChange(TRUSTED_LOCATION_OFF, null);
                    break;
                case MSG_POLICY_CHECK:
                    handleDevicePolicyCheck();
                    break;
                case MSG_LOCK_DEVICE:
                    handleDeviceLockRequest();
                    break;
                case MSG_TRUSTED_LOCATION_STATE_CHANGE:
                    handleTrustedLocationStateChange(msg.arg1, msg.getData());
                    break;
                case MSG_KEEP_DEVICE_UNLOCK:
                    handleKeepDeviceUnlockRequest(msg.arg1, msg.arg2);
                    break;
                case MSG_AUTH_DEVICE_DISCONNECT_ALL:
                    // Clears the set so later connect events start fresh, then broadcasts
                    // disconnected even if the state already was disconnected, unlike the
                    // state-change path.
                    if (mConnectedDeviceList != null) {
                        mConnectedDeviceList.clear();
                    }
                    sendDeviceAttachIntent(DEVICE_DISCONNECTED);
                    break;
                case MSG_EXIT_TRUSTED_STATE:
                    // Leaves trusted state on both paths: the device setting is turned off and
                    // location is forced off.
                    handleDisableTrustedDevices();
                    handleTrustedLocationStateChange(TRUSTED_LOCATION_OFF, null);
                    break;
                default:
                    Log.e(TAG, "unhandled message: " + msg.what);
                    break;
            }
        }
    }


    /**
     * Replays the last trusted-state broadcast on request; before any broadcast has been made, it
     * sends nothing.
     */
    private class TrustedRequestReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
            if (i == null) {
                return;
            }

            if (Constants.ACTION_REQUEST_LAST_TRUSTED_STATE_CHANGE.equals(i.getAction())) {
                if (mLastActionTrustedStateChange != null) {
                    context.sendBroadcast(mLastActionTrustedStateChange,
                            Constants.AUTHENTICATION_PERMISSION);
                }
            }
        }
    }

    /**
     * One instance per TrustedType; it is registered for the device type at creation and for the
     * location type only while location is on.
     */
    private class ActionPackageReceiver extends BroadcastReceiver {

        /**
         * Default for a missing uid extra, which makes the event be ignored.
         */
        private static final int NO_UID_FOUND = -1;
        private final TrustedType mTrustedType;

        public ActionPackageReceiver(TrustedType trustedType) {
            mTrustedType = trustedType;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String packageName;
            boolean validaction = false;
            // The intent is accepted only if its action is one of those in sPackageFilter.
            Iterator<String> i = sPackageFilter.actionsIterator();
            while (i.hasNext() && !validaction) {
                if (action.equals(i.next())){
                    validaction = true;
                }
            }
            if (!validaction) {
                return; // we are not interested in this action
            }

            final int uid = intent.getIntExtra(Intent.EXTRA_UID, NO_UID_FOUND);
            if (Constants.DEBUG) {
                Log.d(TAG, "Valid action = " + validaction + " Action: " + action + " received, uid= " + uid);
            }
            // only application uids are of interest
            if (uid == NO_UID_FOUND || uid < Process.FIRST_APPLICATION_UID || uid > Process.LAST_APPLICATION_UID) {
                return;
            }

            packageName = getPackageName(intent);

            // ACTION_PACKAGE_CHANGED also fires for component-level changes, and the package name
            // appears in the changed list only when the whole package changed state, so only those
            // events go on.
            if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
                final String[] componentNameList = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST);
                if (!onPackageChanged(packageName, componentNameList)) {
                    if (Constants.DEBUG) {
                        Log.d(TAG, "ACTION_PACKAGE_CHANGED - Package " + packageName
                                + " not in componentNameList.");
                    }
                    return;
                }
            }

            if (!isPackageMonitored(uid, packageName, mTrustedType)) {
                if (Constants.DEBUG) {
                    Log.d(TAG, "Not monitored uid " + uid + " packagefromscheme: " + packageName);
                }
                return;
            } else {
                if (Constants.DEBUG){
                    Log.d(TAG, "Action taken on package, exiting trusted location");
                }
            }

            // On the location path, any matching event turns trusted location off through the
            // handler.
            if (mTrustedType == TrustedType.LOCATION) {
                mMsgHandler.sendMessage(mMsgHandler.obtainMessage(MSG_TRUSTED_LOCATION_STATE_CHANGE,
                        TRUSTED_LOCATION_OFF, 0, null));
            } else if (mTrustedType == TrustedType.DEVICE) {
                if (Constants.DEBUG){
                    Log.d(TAG, "TYPE_TRUSTED_DEVICE Action received: " + action);
                }

                // An update, meaning removal with the replacing flag set and data kept followed by
                // an add with replacing, does not exit the trusted state; every other disable,
                // removal, fresh install or data clear does.
                if ((Intent.ACTION_PACKAGE_CHANGED.equals(action) && !isTrustedDeviceAppEnabled())
                        || (Intent.ACTION_PACKAGE_REMOVED.equals(action) 
                                && (intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED, false)
                                         || !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)))
                        || (Intent.ACTION_PACKAGE_ADDED.equals(action) 
                                && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
                        || Intent.ACTION_PACKAGE_DATA_CLEARED.equals(action)
                        || Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action)) {
                    /* exit the trusted state when the trusted device app is disabled,
                     * removed, freshly installed or has its data cleared
                     */
                    mMsgHandler.sendMessage(mMsgHandler.obtainMessage(MSG_EXIT_TRUSTED_STATE));
                } else if (Intent.ACTION_PACKAGE_ADDED.equals(action) 
                        && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) 
                        && mLastActionTrustedStateChange != null) {
                    /* sending last trusted device state to update the TrustedDevices APP */
                    context.sendBroadcast(mLastActionTrustedStateChange,
                            Constants.AUTHENTICATION_PERMISSION);
                }
            }
        }

        /**
         * A package: URI holds the package name as its scheme-specific part; with no data the
         * result is null.
         */
        private String getPackageName(Intent intent) {
            final Uri uri = intent.getData();

            return uri != null ? uri.getSchemeSpecificPart() : null;
        }

        /**
         * True only when both arguments are present and the package name is one of the changed
         * component names.
         */
        private boolean onPackageChanged(String packageName , String[] componentNameList) {
            if ((componentNameList == null) || (packageName == null)) {
                return false;
            }
            for (String name : componentNameList) {
                if (packageName.equals(name)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Replaces any pending alarm, firing at least 30 minutes out or after the screen-off plus lock
     * timeout if that is longer; for example 600,000 ms plus 1,800,000 ms gives 40 minutes, with
     * up to 60 seconds of slack.
     */
    private void setAuthAlarm() {
        if (mAlarmManager == null) {
            return;
        }

        stopAuthAlarm();

        int lockScreenTimeout = Settings.Secure.getInt(mContentResolver,
                Settings.Secure.LOCK_SCREEN_LOCK_AFTER_TIMEOUT, LOCK_SCREEN_TIMEOUT_MS);

        int screenOffTimeout = Settings.System.getInt(mContentResolver,
                Settings.System.SCREEN_OFF_TIMEOUT, SCREEN_OFF_TIMEOUT_MS);

        Calendar c = Calendar.getInstance();
        c.add(Calendar.MILLISECOND, Math.max(MIN_WAIT_ALARM_PERIOD_MS,
                screenOffTimeout + lockScreenTimeout));

        // RTC does not wake the device, so the recheck is delivered once the device is next awake.
        mAlarmManager.setWindow(
                AlarmManager.RTC, c.getTimeInMillis(),
                MAX_RELAXATION_ALARM, getAlarmPendingIntent());
    }

    private void stopAuthAlarm() {
        // Does nothing until mAlarmManager has been set in onCreate.
        if (mAlarmManager != null) {
            mAlarmManager.cancel(getAlarmPendingIntent());
        }
    }

    private PendingIntent getAlarmPendingIntent() {
        // Each call builds the ACTION_DISCONNECT_ALL broadcast with request code 1, which is the
        // same action mBroadcastReceiver handles through its permission-protected filter.
        return PendingIntent.getBroadcast(getApplicationContext(),
                REQUEST_CODE_PENDING_INTENT,
                new Intent(ACTION_DISCONNECT_ALL), PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
