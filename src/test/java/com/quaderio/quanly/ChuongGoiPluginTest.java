package com.quaderio.quanly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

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
        // The user closes the start's own notification dialog.
        traLoiQuyen(PackageManager.PERMISSION_DENIED);
        shadowOf(a).clearNextStartedActivities();
        caiDat = thuMuc.getRoot().toPath().resolve("firebase.json");
        mayChu = MoiTruong.mayChu(a, caiDat);
    }

    @After
    public void tearDown() {
        mayChu.dung();
    }

    /** Waits for the next activity started for a result: a dialog or the recognizer. */
    private Intent choMo() {
        ShadowActivity.IntentForResult[] mo = new ShadowActivity.IntentForResult[1];
        MoiTruong.cho(() -> (mo[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
        return mo[0].intent;
    }

    /** Answers the open permission dialog. */
    private void traLoiQuyen(int ketQua) {
        Intent hoi = choMo();
        shadowOf(a).receiveResult(hoi, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, hoi.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {ketQua}));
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

    @Test
    public void xinQuyenAsksThenOpensTheSettingsWhileNotificationsStayOff() throws Exception {
        shadowOf(a.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        String id = MoiTruong.gui(a, "xinQuyen", "{}");
        traLoiQuyen(PackageManager.PERMISSION_DENIED);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        JSONObject tra = MoiTruong.ketQua(a, id);
        assertFalse(tra.getJSONObject("data").getBoolean("thongBao"));
        Intent caiDat = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, caiDat.getAction());
        assertEquals("com.quaderio.quanly", caiDat.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void xinQuyenWithThePermissionAndNotificationsOnOnlyAnswers() throws Exception {
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(MoiTruong.goi(a, "xinQuyen", "{}").getJSONObject("data").getBoolean("thongBao"));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(7, shadowOf(a).getLastRequestedPermission().requestCode);
    }

    @Test
    public void moCaiDatOpensTheAskedSettingsPage() throws Exception {
        assertTrue(MoiTruong.goi(a, "moCaiDat", "{\"loai\":\"toan-man-hinh\"}").getBoolean("success"));
        Intent y = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, y.getAction());
        assertEquals(Uri.parse("package:com.quaderio.quanly"), y.getData());
        MoiTruong.goi(a, "moCaiDat", "{\"loai\":\"pin\"}");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        MoiTruong.goi(a, "moCaiDat", "{}");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void luuTepSavesToDownloadsAndOpensTheFile() throws Exception {
        ShadowContentResolver kho = shadowOf(a.getApplicationContext().getContentResolver());
        // Robolectric numbers the inserts from 1.
        Uri tep = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream ghi = new ByteArrayOutputStream();
        kho.registerOutputStream(tep, ghi);
        String b64 = Base64.getEncoder().encodeToString("Hoá đơn".getBytes(StandardCharsets.UTF_8));
        JSONObject tra = MoiTruong.goi(a, "luuTep",
            "{\"ten\":\"Hoá/đơn:5.pdf\",\"kieu\":\"application/pdf\",\"base64\":\"" + b64 + "\"}");
        assertTrue(tra.getBoolean("success"));
        ContentValues v = kho.getInsertStatements().get(0).getContentValues();
        assertEquals("Hoá_đơn_5.pdf", v.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("application/pdf", v.getAsString(MediaStore.Downloads.MIME_TYPE));
        assertEquals("Hoá đơn", ghi.toString("UTF-8"));
        ShadowLooper.idleMainLooper();
        assertEquals("Đã lưu vào Tải xuống: Hoá_đơn_5.pdf", ShadowToast.getTextOfLatestToast());
        Intent xem = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, xem.getAction());
        assertEquals(tep, xem.getData());
        assertEquals("application/pdf", xem.getType());
        assertTrue((xem.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        tra = MoiTruong.goi(a, "luuTep", "{\"ten\":\"x\",\"base64\":\"%%%\"}");
        assertEquals("LOI_LUU", tra.getJSONObject("error").getString("code"));
        // Below API 29 the file is shared from the app's Downloads folder through the FileProvider.
        File cu = new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "a.pdf");
        assertEquals("com.quaderio.quanly.fileprovider", FileProvider.getUriForFile(a, "com.quaderio.quanly.fileprovider", cu).getAuthority());
    }

    /** The device's speech recognizer, as an activity that answers RECOGNIZE_SPEECH. */
    private void coNhanDang() {
        ComponentName may = new ComponentName("com.thiet.bi.giong.noi", "com.thiet.bi.giong.noi.Nghe");
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        pm.addActivityIfNotPresent(may);
        IntentFilter loc = new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        loc.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(may, loc);
    }

    private Intent choMoNhanDang() {
        Intent y = choMo();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, y.getAction());
        return y;
    }

    @Test
    public void ngheGivesTheFirstRecognizedText() throws Exception {
        coNhanDang();
        String id = MoiTruong.gui(a, "nghe", "{\"lang\":\"en-US\"}");
        Intent y = choMoNhanDang();
        assertEquals("en-US", y.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals("Nói tiếng Việt…", y.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        shadowOf(a).receiveResult(y, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
            RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("xin chào", "sin chào"))));
        assertEquals("xin chào", MoiTruong.ketQua(a, id).getJSONObject("data").getString("text"));
    }

    @Test
    public void ngheRejectsWithoutRecognizerOrResult() throws Exception {
        assertEquals("KHONG_HO_TRO", MoiTruong.goi(a, "nghe", "{}").getJSONObject("error").getString("code"));
        coNhanDang();
        String id = MoiTruong.gui(a, "nghe", "{}");
        Intent y = choMoNhanDang();
        assertEquals("vi-VN", y.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        shadowOf(a).receiveResult(y, Activity.RESULT_CANCELED, null);
        assertEquals("HUY", MoiTruong.ketQua(a, id).getJSONObject("error").getString("code"));
        id = MoiTruong.gui(a, "nghe", "{}");
        shadowOf(a).receiveResult(choMoNhanDang(), Activity.RESULT_OK,
            new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>()));
        assertEquals("HUY", MoiTruong.ketQua(a, id).getJSONObject("error").getString("code"));
    }
}
