package com.quaderio.quanly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.DichVuGoogleAo;
import stubs.MayChuAo;

@RunWith(RobolectricTestRunner.class)
public class ChuongGoiPluginTest {

    @Rule
    public TemporaryFolder thuMuc = new TemporaryFolder();

    private Path caiDat;
    private MayChuAo mayChu;
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        MoiTruong.chuanBi();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        caiDat = thuMuc.getRoot().toPath().resolve("firebase.json");
        mayChu = MoiTruong.mayChu(a, caiDat);
    }

    @After
    public void tearDown() {
        mayChu.dung();
    }

    @Test
    public void layMaGivesTheDevicesToken() throws Exception {
        Files.writeString(caiDat, MoiTruong.FIREBASE);
        JSONObject tra = MoiTruong.goi(a, "layMa", "{}");
        assertTrue(tra.getBoolean("success"));
        assertTrue(DichVuGoogleAo.DA_CAP.contains(tra.getJSONObject("data").getString("token")));
    }

    @Test
    public void layMaRejectsWithoutConfigOrToken() throws Exception {
        JSONObject tra = MoiTruong.goi(a, "layMa", "{}");
        assertFalse(tra.getBoolean("success"));
        assertEquals("CHUA_CAU_HINH", tra.getJSONObject("error").getString("code"));

        Files.writeString(caiDat, MoiTruong.FIREBASE);
        DichVuGoogleAo.khongCo = true;
        tra = MoiTruong.goi(a, "layMa", "{}");
        assertEquals("LOI_MA", tra.getJSONObject("error").getString("code"));
    }

    @Test
    public void trangThaiReportsNotificationsFullScreenAndFirebase() throws Exception {
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        shadowOf(nm).setNotificationsEnabled(false);
        JSONObject tt = MoiTruong.goi(a, "trangThai", "{}").getJSONObject("data");
        assertFalse(tt.getBoolean("thongBao"));
        assertFalse(tt.getBoolean("toanManHinh"));
        assertFalse(tt.getBoolean("firebase"));

        Files.writeString(caiDat, MoiTruong.FIREBASE);
        shadowOf(nm).setNotificationsEnabled(true);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.USE_FULL_SCREEN_INTENT);
        tt = MoiTruong.goi(a, "trangThai", "{}").getJSONObject("data");
        assertTrue(tt.getBoolean("thongBao"));
        assertTrue(tt.getBoolean("toanManHinh"));
        assertTrue(tt.getBoolean("firebase"));
        assertTrue(mayChu.nhatKy().contains("GET /api/ung-dung/cau-hinh"));
    }
}
