package com.quaderio.quanly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.MayChuAo;

@RunWith(RobolectricTestRunner.class)
public class KhoiDongFirebaseTest {

    @Rule
    public TemporaryFolder thuMuc = new TemporaryFolder();

    private Application app;
    private Path caiDat;
    private MayChuAo mayChu;

    @Before
    public void setUp() throws Exception {
        MoiTruong.chuanBi();
        app = RuntimeEnvironment.getApplication();
        caiDat = thuMuc.getRoot().toPath().resolve("firebase.json");
        mayChu = MoiTruong.mayChu(app, caiDat);
    }

    @After
    public void tearDown() {
        mayChu.dung();
    }

    private SharedPreferences kho() {
        return app.getSharedPreferences("mtbt-firebase", Context.MODE_PRIVATE);
    }

    @Test
    public void theServersSettingsAreCachedAndStartFirebase() throws Exception {
        Files.writeString(caiDat, MoiTruong.FIREBASE);
        assertFalse(KhoiDongFirebase.daSan(app));
        assertTrue(KhoiDongFirebase.taiTuMayChu(app));
        assertEquals("AIzaSyA1234567890abcdefghijklmnopqrstuv", kho().getString("apiKey", null));
        assertEquals("1:1234567890:android:0123456789abcdef", kho().getString("appId", null));
        assertEquals("quanly-thu", kho().getString("projectId", null));
        assertEquals("1234567890", kho().getString("senderId", null));
        assertTrue(KhoiDongFirebase.daSan(app));
        assertEquals("1234567890", FirebaseApp.getInstance().getOptions().getGcmSenderId());
        assertTrue(mayChu.nhatKy().contains("GET /api/ung-dung/cau-hinh"));
    }

    @Test
    public void noSettingsOrAnErrorStatusCachesNothing() throws Exception {
        assertFalse(KhoiDongFirebase.taiTuMayChu(app));
        // A folder in place of the settings file cannot be read: the server answers 500.
        Files.createDirectory(caiDat);
        assertFalse(KhoiDongFirebase.taiTuMayChu(app));
        assertTrue(mayChu.nhatKy().contains("GET /api/ung-dung/cau-hinh"));
        assertTrue(kho().getAll().isEmpty());
        assertFalse(KhoiDongFirebase.daSan(app));
    }

    @Test
    public void settingsWithoutAKeyAreNotSaved() throws Exception {
        Files.writeString(caiDat, MoiTruong.FIREBASE.replace("\"projectId\"", "\"project\""));
        assertFalse(KhoiDongFirebase.taiTuMayChu(app));
        assertTrue(kho().getAll().isEmpty());
    }
}
