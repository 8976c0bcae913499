/*
 * Runs MotAuthenticationService under Robolectric and checks the broadcasts it sends, the alarms
 * it arms, the settings it writes and the system calls it makes. Each test arranges the host
 * through ServiceHost (installed apps, trust list, policy), then drives the service with
 * broadcasts or Messenger messages. Every drive helper ends with settle(), so the worker thread
 * and the main looper are idle before any assertion. broadcasts() returns sorted labels and clears
 * what it read, so a bare call throws away earlier output before the step under test.
 */
package com.motorola.authentication;

import static com.motorola.authentication.ServiceHost.LOCATION_APP;
import static com.motorola.authentication.ServiceHost.LOCATION_APP_UID;
import static com.motorola.authentication.ServiceHost.TRUSTED;
import static com.motorola.authentication.ServiceHost.TRUSTED_2;
import static com.motorola.authentication.ServiceHost.TRUSTED_DEVICES_APP;
import static com.motorola.authentication.ServiceHost.TRUSTED_DEVICES_APP_UID;
import static com.motorola.authentication.ServiceHost.acl;
import static com.motorola.authentication.ServiceHost.app;
import static com.motorola.authentication.ServiceHost.broadcasts;
import static com.motorola.authentication.ServiceHost.device;
import static com.motorola.authentication.ServiceHost.enabledSetting;
import static com.motorola.authentication.ServiceHost.enterLocation;
import static com.motorola.authentication.ServiceHost.forbidByPolicy;
import static com.motorola.authentication.ServiceHost.installTrustedDevicesApp;
import static com.motorola.authentication.ServiceHost.location;
import static com.motorola.authentication.ServiceHost.packageIntent;
import static com.motorola.authentication.ServiceHost.send;
import static com.motorola.authentication.ServiceHost.settle;
import static com.motorola.authentication.ServiceHost.startConnectedAtLocation;
import static com.motorola.authentication.ServiceHost.startService;
import static com.motorola.authentication.ServiceHost.startTrusted;
import static com.motorola.authentication.ServiceHost.trust;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IPowerManager;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.view.IWindowManager;

import com.motorola.android.provider.MotorolaSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MotAuthenticationServiceTest {

    /**
     * This address is never in the trust list that startTrusted writes.
     */
    private static final String UNTRUSTED = "12:34:56:78:9A:BC";

    @Before
    public void setUp() {
        // Each test starts with the permissions that ServiceHost grants as the system app's
        // manifest would.
        ServiceHost.grantSystemPermissions();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf(app().getSystemService(AlarmManager.class));
    }

    private static void fireAlarm() throws PendingIntent.CanceledException {
        // getNextScheduledAlarm removes the alarm from the shadow's list. A later peek therefore
        // sees only an alarm the service armed again while handling this one.
        alarms().getNextScheduledAlarm().operation.send();
        settle();
    }

    /** Job 1. */
    @Test
    public void bootStartsTheService() {
        // This only checks that a start was requested for the service class; it does not create
        // the service.
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(MotAuthenticationService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    /** Job 2. */
    @Test
    public void startBroadcastsUntrustedStateThenFindsConnectedTrustedDevice() {
        installTrustedDevicesApp();
        trust(true, TRUSTED);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The headset proxy answers every call except equals with a list holding TRUSTED, so any
        // query the service makes through it sees TRUSTED. equals is answered by identity because
        // the other branch would return a List where a boolean is needed.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, (BluetoothProfile) Proxy
                .newProxyInstance(BluetoothProfile.class.getClassLoader(),
                        new Class<?>[] {BluetoothProfile.class},
                        (proxy, method, args) -> method.getName().equals("equals")
                                ? proxy == args[0] : List.of(device(TRUSTED))));
        startService();
        // The labels are sorted, so this checks which broadcasts came and how many, not their
        // order. The 'device 1' and 'unlock 1' entries are what the connected TRUSTED device adds
        // to the untrusted start.
        assertEquals(List.of("device 0", "device 1", "location 0", "policy", "unlock 0",
                "unlock 0", "unlock 1"), broadcasts());
    }

    /** Destroyed with trusted location off: what the start registered and started goes. */
    @Test
    public void destroyReleasesReceiversObserversAndWorker() throws Exception {
        // These are the threads alive before the start, so the loop below waits only on a worker
        // that this start created.
        Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        startTrusted().onDestroy();
        // Only receivers whose class name begins with the service's class name (the service's own
        // nested or anonymous receivers) must be gone; other receivers in the app are ignored.
        assertEquals(List.of(), shadowOf(app()).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver.getClass().getName()
                        .startsWith(MotAuthenticationService.class.getName())).toList());
        // In MotorolaSettings, getUriFor gives the Settings.System URI, so this counts the
        // observers left on the trust list's setting.
        assertEquals(0, shadowOf(app().getContentResolver()).getContentObservers(
                MotorolaSettings.getUriFor("auth_device_list")).size());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("MotAuthenticationService")
                    && !earlier.contains(thread)) {
                // The worker gets up to 5000 ms to end after onDestroy; a thread still alive after
                // that fails the test.
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }

    /** Job 3. */
    @Test
    public void trustedDeviceConnectAndDisconnect() {
        startTrusted();
        // This is 30 * 60 * 1000 = 1,800,000 ms from now, taken before the connect. The
        // disconnect-check alarm armed by the connect must therefore be at least that far off.
        long earliest = System.currentTimeMillis() + 30 * 60 * 1000;
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, TRUSTED);
        assertEquals(List.of("device 1", "unlock 1"), broadcasts());
        assertTrue(alarms().peekNextScheduledAlarm().triggerAtTime >= earliest);
        // The default of -1 means the key was never written, so a 1 shows that the connect stored
        // the unlocked state.
        assertEquals(1, app().getSharedPreferences(
                "com.motorola.authentication.AuthService.preferences", Context.MODE_PRIVATE)
                .getInt("com.motorola.authentication.AuthService.DeviceUnlockState", -1));

        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, TRUSTED);
        assertEquals(List.of("device 0", "unlock 0"), broadcasts());
        // A disconnect must leave no alarm armed.
        assertNull(alarms().peekNextScheduledAlarm());
    }

    /** Job 4. */
    @Test
    public void trustListAndEnableSettingChangesReEvaluate() {
        installTrustedDevicesApp();
        trust(true, TRUSTED);
        startService();
        // TRUSTED_2 connects while it is not in the list yet; the next call discards whatever the
        // start and this connect sent.
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, TRUSTED_2);
        broadcasts();

        // Adding the already connected TRUSTED_2 to the list must alone make it count, once the
        // settings change has been handled.
        trust(true, TRUSTED, TRUSTED_2);
        settle();
        assertEquals(List.of("device 1", "unlock 1"), broadcasts());

        // The enable setting is written directly, as the trusted devices app would write it.
        Settings.System.putInt(app().getContentResolver(), "auth_devices_enabled", 0);
        settle();
        assertEquals(List.of("device 0", "unlock 0"), broadcasts());
    }

    /** Job 5. */
    @Test
    public void adapterOffDisconnectsEveryDevice() {
        startTrusted();
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, TRUSTED);
        broadcasts();
        // Turning the adapter off must count as a disconnect of every connected device, without
        // any ACL broadcast.
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals(List.of("device 0", "unlock 0"), broadcasts());
    }

    /** Job 6. */
    @Test
    public void forbiddingPolicyChangeTurnsEverythingOff() throws Exception {
        startConnectedAtLocation();

        // The policy is changed silently here; the service is told only by the state-changed
        // broadcast sent next.
        forbidByPolicy();
        send(new Intent(DevicePolicyManager.ACTION_DEVICE_POLICY_MANAGER_STATE_CHANGED));
        assertEquals(List.of("device 0", "location 0", "policy", "unlock 0", "unlock 0"),
                broadcasts());
        // Besides broadcasting, the service must write 0 into the enable setting.
        assertEquals(0, enabledSetting());
    }

    /** Job 7. */
    @Test
    public void lockNowSleepsLocksAndLogsTheManualLock() throws Exception {
        List<String> calls = new ArrayList<>();
        // The fakes record each method name and return null. They are registered before the start,
        // so the service's power and window calls land in calls.
        ShadowServiceManager.addBinderService(Context.POWER_SERVICE, IPowerManager.class,
                fake(IPowerManager.class, calls));
        ShadowServiceManager.addBinderService(Context.WINDOW_SERVICE, IWindowManager.class,
                fake(IWindowManager.class, calls));
        startTrusted();

        send(new Intent("com.motorola.deviceauthenticator.LOCK_NOW"));
        // The checkin event is published on a thread with this name; joining it, with no timeout,
        // waits until the log line exists before it is read.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("logEventThread")) {
                thread.join();
            }
        }
        assertEquals(List.of("goToSleep", "lockNow"), calls);
        // CheckinEvent logs one line as tag, segment, version and timestamp, then each name=value
        // pair.
        String event = ShadowLog.getLogsForTag("CheckinEvent").get(0).msg;
        // \d+ accepts whatever timestamp the event was given.
        assertTrue(event, event.matches("DEVICE_AUTH_STATS_L2 DEVAUTH_LOCKNOW 1.0 \\d+ locknow=1"));
    }

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, List<String> calls) {
        // A method with a primitive return type would fail while unboxing this null, so only void
        // calls or calls whose results are ignored can be faked this way.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
    }

    /** Job 8. */
    @Test
    public void disconnectCheckReArmsThenDisconnectsWhenAdapterIsOff() throws Exception {
        // With the adapter on, the first alarm finds the device still present.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        startTrusted();
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, TRUSTED);
        broadcasts();

        fireAlarm();
        // The fired alarm was removed by fireAlarm, so this one must have been armed again by the
        // check.
        assertNotNull(alarms().peekNextScheduledAlarm());
        assertEquals(List.of(), broadcasts());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        fireAlarm();
        // Once the adapter is off, the next check must drop the device.
        assertEquals(List.of("device 0", "unlock 0"), broadcasts());
    }

    /** Job 9. */
    @Test
    public void trustedLocationEnteredAndExitedOverTheMessenger() throws Exception {
        MotAuthenticationService service = startTrusted();
        // The reply to the enter message must carry this same object, which assertSame checks
        // below.
        PendingIntent assist = PendingIntent.getActivity(app(), 0, new Intent("assist"),
                PendingIntent.FLAG_IMMUTABLE);
        Bundle data = new Bundle();
        data.putParcelable(Constants.EXTRA_ASSIST_PENDING_INTENT, assist);

        // location() maps LOCATION_APP_UID to LOCATION_APP, so the message comes from an installed
        // application.
        Message reply = location(service, Constants.MSG_TRUSTED_LOCATION_ENTERED,
                LOCATION_APP_UID, data);
        assertEquals(Constants.MSG_TRUSTED_LOCATION_ENTERED_STATUS, reply.what);
        assertEquals(Constants.TRUSTED_LOCATION_STATE_CHANGE_SUCCESS, reply.arg1);
        // The first broadcast recorded after the enter must carry the very same PendingIntent
        // instance.
        assertSame(assist, shadowOf(app()).getBroadcastIntents().get(0)
                .getParcelableExtra(Constants.EXTRA_ASSIST_PENDING_INTENT));
        assertEquals(List.of("location 1", "unlock 1"), broadcasts());

        reply = location(service, Constants.MSG_TRUSTED_LOCATION_EXITED, LOCATION_APP_UID,
                new Bundle());
        assertEquals(Constants.MSG_TRUSTED_LOCATION_EXITED_STATUS, reply.what);
        assertEquals(Constants.TRUSTED_LOCATION_STATE_CHANGE_SUCCESS, reply.arg1);
        assertEquals(List.of("location 0", "unlock 0"), broadcasts());
    }

    /** Job 10. */
    @Test
    public void packageWatchTurnsTrustOffAndReplaysOnUpdate() throws Exception {
        startConnectedAtLocation();

        send(packageIntent(Intent.ACTION_PACKAGE_REMOVED, LOCATION_APP, LOCATION_APP_UID));
        // Removing the location app turns only the location state off. 'unlock 1' stays because
        // TRUSTED is still connected.
        assertEquals(List.of("location 0", "unlock 1"), broadcasts());

        send(packageIntent(Intent.ACTION_PACKAGE_DATA_CLEARED, TRUSTED_DEVICES_APP,
                TRUSTED_DEVICES_APP_UID));
        // Clearing the trusted devices app's data turns both states off and writes 0 into the
        // enable setting.
        assertEquals(List.of("device 0", "location 0", "unlock 0", "unlock 0"), broadcasts());
        assertEquals(0, enabledSetting());

        // EXTRA_REPLACING marks this as an update, not a first install. The expected result is a
        // replay of the current location state only.
        send(packageIntent(Intent.ACTION_PACKAGE_ADDED, TRUSTED_DEVICES_APP,
                TRUSTED_DEVICES_APP_UID).putExtra(Intent.EXTRA_REPLACING, true));
        assertEquals(List.of("location 0"), broadcasts());
    }

    /** Job 11. */
    @Test
    public void requestReplaysTheLastTrustedState() {
        startTrusted();
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, TRUSTED);
        broadcasts();
        send(new Intent(Constants.ACTION_REQUEST_LAST_TRUSTED_STATE_CHANGE));
        // Only the last device state is replayed; no keep-unlock broadcast follows it.
        assertEquals(List.of("device 1"), broadcasts());
    }

    /** Job 12. */
    @Test
    public void dumpPrintsTheStateOnlyWithDumpPermission() {
        MotAuthenticationService service = startTrusted();
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, TRUSTED);
        StringWriter refused = new StringWriter();
        // A null file descriptor is enough, since dump here writes only to the PrintWriter.
        service.dump(null, new PrintWriter(refused), new String[0]);
        assertTrue(refused.toString().startsWith("Permission Denial"));

        shadowOf(app()).grantPermissions(Manifest.permission.DUMP);
        StringWriter out = new StringWriter();
        service.dump(null, new PrintWriter(out), new String[0]);
        // The state printed is 1 because TRUSTED connected before the dump.
        assertTrue(out.toString().startsWith("Mot Auth service state: 1"));
        assertTrue(out.toString().contains("Enabled status: true"));
    }

    @Test
    public void untrustedDeviceChangesNothing() {
        startTrusted();
        // A connect and a disconnect of a device outside the list must send nothing and arm no
        // alarm.
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, UNTRUSTED);
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, UNTRUSTED);
        assertEquals(List.of(), broadcasts());
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void secondTrustedDeviceKeepsConnectedStateWhenFirstLeaves() {
        startTrusted();
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, TRUSTED);
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, TRUSTED_2);
        assertEquals(List.of("device 1", "unlock 1"), broadcasts());
        // TRUSTED_2 is still connected, so losing TRUSTED must send nothing.
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, TRUSTED);
        assertEquals(List.of(), broadcasts());
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, TRUSTED_2);
        assertEquals(List.of("device 0", "unlock 0"), broadcasts());
    }

    @Test
    public void forbiddingPolicyBlocksConnectAndLocation() throws Exception {
        forbidByPolicy();
        MotAuthenticationService service = startTrusted();
        // The start alone, under the forbidding policy, must already write 0.
        assertEquals(0, enabledSetting());
        // The setting is switched back on after the start, yet the policy must still keep the
        // connect below silent.
        trust(true, TRUSTED);
        settle();
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, TRUSTED);
        assertEquals(List.of(), broadcasts());

        assertEquals(Constants.TRUSTED_LOCATION_STATE_CHANGE_FAILURE,
                enterLocation(service).arg1);
        // Even a refused enter broadcasts the off states for location and keep-unlock.
        assertEquals(List.of("location 0", "unlock 0"), broadcasts());
    }

    @Test
    public void withoutTrustedDevicesAppConnectAndLocationAreRefused() throws Exception {
        // No trusted devices app is installed, so the trust list and setting alone must not be
        // enough.
        trust(true, TRUSTED);
        MotAuthenticationService service = startService();
        broadcasts();
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, TRUSTED);
        assertFalse(broadcasts().contains("device 1"));
        assertEquals(0, enabledSetting());

        assertEquals(Constants.TRUSTED_LOCATION_STATE_CHANGE_FAILURE,
                enterLocation(service).arg1);
        assertEquals(List.of(), broadcasts());
    }

    @Test
    public void nonApplicationUidCannotLeaveTrustedLocation() throws Exception {
        MotAuthenticationService service = startTrusted();
        enterLocation(service);
        broadcasts();
        // SYSTEM_UID has no package mapped for it by location(); the exit must be refused and send
        // nothing.
        Message reply = location(service, Constants.MSG_TRUSTED_LOCATION_EXITED,
                Process.SYSTEM_UID, new Bundle());
        assertEquals(Constants.TRUSTED_LOCATION_STATE_CHANGE_FAILURE, reply.arg1);
        assertEquals(List.of(), broadcasts());
    }

    @Test
    public void keepUnlockStateCombinesDeviceAndLocation() throws Exception {
        MotAuthenticationService service = startConnectedAtLocation();

        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, TRUSTED);
        // The device leaves but the location still holds, so the keep-unlock state stays 1; it
        // falls to 0 only when both are gone.
        assertEquals(List.of("device 0", "unlock 1"), broadcasts());
        location(service, Constants.MSG_TRUSTED_LOCATION_EXITED, LOCATION_APP_UID, new Bundle());
        assertEquals(List.of("location 0", "unlock 0"), broadcasts());
    }
}
