package com.quaderio.quanly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class DichVuTinNhanTest {

    private Application app;
    private DichVuTinNhan dichVu;
    private ShadowNotificationManager nm;

    @Before
    public void setUp() {
        MoiTruong.chuanBi();
        app = RuntimeEnvironment.getApplication();
        dichVu = Robolectric.setupService(DichVuTinNhan.class);
        nm = shadowOf(app.getSystemService(NotificationManager.class));
    }

    @Test
    public void anIncomingCallRingsWithAFullScreenAndTwoActions() {
        // FCM finds the service through the manifest.
        assertEquals(DichVuTinNhan.class.getName(), app.getPackageManager().resolveService(
            new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0).serviceInfo.name);
        dichVu.onMessageReceived(MoiTruong.tin("loai", "goi", "callId", "7", "tieuDe", "Chị Lan",
            "noiDung", "Gọi thoại", "url", "/chat/7"));
        Notification n = nm.getNotification(CuocGoiDen.maThongBao("7"));
        assertEquals("cuoc-goi-den", n.getChannelId());
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
        Intent man = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(ManHinhCuocGoi.class.getName(), man.getComponent().getClassName());
        assertEquals("7", man.getStringExtra("callId"));
        assertEquals("Chị Lan", man.getStringExtra("tieuDe"));
        assertEquals("Gọi thoại", man.getStringExtra("noiDung"));
        assertEquals("/chat/7", man.getStringExtra("url"));

        assertEquals("Từ chối", n.actions[0].title.toString());
        ShadowPendingIntent tuChoi = shadowOf(n.actions[0].actionIntent);
        assertTrue(tuChoi.isBroadcast());
        assertEquals(NhanHanhDong.class.getName(), tuChoi.getSavedIntent().getComponent().getClassName());
        assertEquals("com.quaderio.quanly.TU_CHOI", tuChoi.getSavedIntent().getAction());
        assertEquals("7", tuChoi.getSavedIntent().getStringExtra("callId"));
        assertEquals("Nghe", n.actions[1].title.toString());
        Intent nghe = shadowOf(n.actions[1].actionIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), nghe.getComponent().getClassName());
        assertEquals("/chat/7", nghe.getStringExtra("url"));
    }

    @Test
    public void nothingShowsWithoutCallIdWhileTheAppShowsOrForAHandledCall() {
        dichVu.onMessageReceived(MoiTruong.tin("loai", "goi", "tieuDe", "Không mã"));
        CuocGoiDen.daXuLy("8");
        dichVu.onMessageReceived(MoiTruong.tin("loai", "goi", "callId", "8"));
        MainActivity.dangHien = true;
        dichVu.onMessageReceived(MoiTruong.tin("loai", "goi", "callId", "9"));
        dichVu.onMessageReceived(MoiTruong.tin("tieuDe", "Tin", "tag", "tin-9"));
        assertEquals(0, nm.size());
    }

    @Test
    public void aCancelledCallLosesItsNotificationAndScreen() {
        dichVu.onMessageReceived(MoiTruong.tin("loai", "goi", "callId", "10", "tieuDe", "Anh Minh"));
        int ma = CuocGoiDen.maThongBao("10");
        ManHinhCuocGoi man = Robolectric.buildActivity(ManHinhCuocGoi.class,
            shadowOf(nm.getNotification(ma).fullScreenIntent).getSavedIntent()).setup().get();
        dichVu.onMessageReceived(MoiTruong.tin("loai", "huy-goi", "tag", "goi-10"));
        assertNull(nm.getNotification(ma));
        assertTrue(man.isFinishing());
    }

    @Test
    public void aPlainMessageIsNotifiedAndOpensItsPage() {
        dichVu.onMessageReceived(MoiTruong.tin("tieuDe", "Đơn mới", "noiDung", "Đơn 12 chờ duyệt",
            "tag", "don-12", "url", "/don/12"));
        Notification n = nm.getNotification("don-12".hashCode());
        assertEquals("thong-bao", n.getChannelId());
        assertEquals("Đơn mới", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Đơn 12 chờ duyệt", n.extras.getString(Notification.EXTRA_TEXT));
        Intent mo = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), mo.getComponent().getClassName());
        assertEquals("/don/12", mo.getStringExtra("url"));

        // Without a tag the url gives the id.
        dichVu.onMessageReceived(MoiTruong.tin("tieuDe", "Nhắc việc", "url", "/viec/3"));
        assertEquals("Nhắc việc", nm.getNotification("/viec/3".hashCode()).extras.getString(Notification.EXTRA_TITLE));
    }
}
