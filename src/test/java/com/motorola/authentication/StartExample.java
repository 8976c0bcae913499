/*
 * Shows the service's start from boot with Robolectric as Android, printing the started service's
 * class name and then every broadcast the service sent, with each extra as key=value. The service
 * is built from the very intent that the boot broadcast led to, and is created and started once.
 */
package com.motorola.authentication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start, with Robolectric as Android: sends BOOT_COMPLETED, creates the service that
 * MotAuthenticationReceiver asked for and prints each broadcast that the service sent.
 * Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceHost.grantSystemPermissions();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast is delivered only when the main looper runs.
        ShadowLooper.idleMainLooper();
        // Returns null if nothing started a service, in which case the next line throws.
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("started " + started.getComponent().getClassName());
        // This clears whatever came before, so only the service's own broadcasts are printed.
        shadowOf(app).clearBroadcastIntents();
        Robolectric.buildService(MotAuthenticationService.class, started).create()
                .startCommand(0, 1);
        // settle also runs the worker, so broadcasts it sends are recorded before the loop.
        ServiceHost.settle();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            StringBuilder line = new StringBuilder("broadcast ").append(sent.getAction());
            Bundle extras = sent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    line.append(' ').append(key).append('=').append(extras.get(key));
                }
            }
            System.out.println(line);
        }
    }
}
