/*
 * Runs under Robolectric, where the application object is the app's UngDung, and checks what its
 * startup does. It checks that startup registers the "cuoc-goi-den" call channel and the
 * "thong-bao" channel with the expected settings. It also checks that Firebase starts only once
 * all four settings are present in the "mtbt-firebase" preferences.
 */
package com.quaderio.quanly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;

import com.google.firebase.FirebaseApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UngDungTest {

    private Application app;

    @Before
    public void setUp() {
        MoiTruong.chuanBi();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void startCreatesBothChannels() {
        // Robolectric runs the application's onCreate before each test, so both channels checked
        // here must already exist from that startup alone.
        assertTrue(app instanceof UngDung);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        NotificationChannel goi = nm.getNotificationChannel("cuoc-goi-den");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, goi.getImportance());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), goi.getSound());
        // The pattern is compared element by element with KenhThongBao.RUNG, so any change to that
        // array changes what the channel must hold.
        assertArrayEquals(KenhThongBao.RUNG, goi.getVibrationPattern());
        assertEquals(Notification.VISIBILITY_PUBLIC, goi.getLockscreenVisibility());
        assertTrue(goi.canBypassDnd());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("thong-bao").getImportance());
    }

    @Test
    public void startStartsFirebaseOnlyFromAFullCache() {
        // senderId is left out on purpose, so the cache has only three of the four keys and the
        // next onCreate must not initialise Firebase.
        SharedPreferences.Editor kho = app.getSharedPreferences("mtbt-firebase", Context.MODE_PRIVATE).edit()
            .putString("apiKey", "AIzaSyTEST")
            .putString("appId", "1:123:android:abc")
            .putString("projectId", "quanly-test");
        kho.commit();
        app.onCreate();
        assertTrue(FirebaseApp.getApps(app).isEmpty());

        // Adding senderId completes the cache, so this second onCreate must create the default
        // FirebaseApp.
        kho.putString("senderId", "123").commit();
        app.onCreate();
        assertFalse(FirebaseApp.getApps(app).isEmpty());
        assertEquals("quanly-test", FirebaseApp.getInstance().getOptions().getProjectId());
    }
}
