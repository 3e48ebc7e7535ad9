package com.quaderio.quanly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.MayChuAo;

@RunWith(RobolectricTestRunner.class)
public class ManHinhCuocGoiTest {

    @Rule
    public TemporaryFolder thuMuc = new TemporaryFolder();

    private Application app;
    private ShadowNotificationManager nm;
    private MayChuAo mayChu;

    @Before
    public void setUp() throws Exception {
        MoiTruong.chuanBi();
        app = RuntimeEnvironment.getApplication();
        nm = shadowOf(app.getSystemService(NotificationManager.class));
        mayChu = MoiTruong.mayChu(app, thuMuc.getRoot().toPath().resolve("firebase.json"));
        CookieManager.getInstance().setCookie(MayChu.diaChi(app), "phien=abc");
    }

    @After
    public void tearDown() {
        mayChu.dung();
    }

    /** Rings call callId as a push message does; returns the intent of its full screen, if shown. */
    private Intent goiDen(String callId) {
        Robolectric.setupService(DichVuTinNhan.class).onMessageReceived(MoiTruong.tin("loai", "goi",
            "callId", callId, "tieuDe", "Anh Minh", "noiDung", "Gọi video", "url", "/chat/" + callId));
        Notification n = nm.getNotification(CuocGoiDen.maThongBao(callId));
        return n == null ? null : shadowOf(n.fullScreenIntent).getSavedIntent();
    }

    private static TextView tim(View v, String chu) {
        if (v instanceof TextView && chu.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = tim(((ViewGroup) v).getChildAt(i), chu);
                if (t != null) return t;
            }
        }
        return null;
    }

    private void choTuChoi(String callId) {
        MoiTruong.cho(() -> mayChu.nhatKy().contains("POST /api/chat/goi " + callId + " tu-choi cookie=phien=abc"));
    }

    @Test
    public void theScreenShowsTheCallAndFollowsNewIntents() {
        ActivityController<ManHinhCuocGoi> c = Robolectric.buildActivity(ManHinhCuocGoi.class, goiDen("20")).setup();
        View goc = c.get().getWindow().getDecorView();
        assertNotNull(tim(goc, "Anh Minh"));
        assertNotNull(tim(goc, "Gọi video"));

        c.newIntent(new Intent().putExtra("callId", "21"));
        assertNotNull(tim(goc, "Cuộc gọi đến"));
        assertFalse(c.get().isFinishing());
        c.newIntent(new Intent());
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void declineOnTheScreenTellsTheServer() {
        ManHinhCuocGoi man = Robolectric.buildActivity(ManHinhCuocGoi.class, goiDen("22")).setup().get();
        tim(man.getWindow().getDecorView(), "Từ chối").performClick();
        assertNull(nm.getNotification(CuocGoiDen.maThongBao("22")));
        assertTrue(man.isFinishing());
        choTuChoi("22");
        assertNull(goiDen("22"));
    }

    @Test
    public void answerOpensTheAppAtTheCall() {
        ManHinhCuocGoi man = Robolectric.buildActivity(ManHinhCuocGoi.class, goiDen("23")).setup().get();
        tim(man.getWindow().getDecorView(), "Nghe").performClick();
        assertEquals(0, nm.size());
        Intent mo = shadowOf(man).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), mo.getComponent().getClassName());
        assertEquals("/chat/23", mo.getStringExtra("url"));
        assertTrue(man.isFinishing());
        assertTrue(mayChu.nhatKy().isEmpty());
    }

    @Test
    public void declineFromTheNotificationFinishesTheBroadcastAfterThePost() throws Exception {
        goiDen("30");
        nm.getNotification(CuocGoiDen.maThongBao("30")).actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(0, nm.size());
        choTuChoi("30");

        // The broadcast stays open until the post is done.
        BroadcastReceiver.PendingResult kq = ReflectionHelpers.callStaticMethod(ShadowBroadcastPendingResult.class,
            "create", ClassParameter.from(int.class, 0), ClassParameter.from(String.class, null),
            ClassParameter.from(Bundle.class, null), ClassParameter.from(boolean.class, false));
        NhanHanhDong nhan = new NhanHanhDong();
        nhan.setPendingResult(kq);
        nhan.onReceive(app, new Intent(NhanHanhDong.TU_CHOI).putExtra("callId", "32"));
        MoiTruong.cho(() -> shadowOf(kq).getFuture().isDone());
        assertTrue(mayChu.nhatKy().contains("POST /api/chat/goi 32 tu-choi cookie=phien=abc"));
    }

    @Test
    public void otherActionsAndAMissingCallIdDoNothing() {
        new NhanHanhDong().onReceive(app, new Intent("com.quaderio.quanly.NGHE").putExtra("callId", "31"));
        new NhanHanhDong().onReceive(app, new Intent("com.quaderio.quanly.TU_CHOI"));
        goiDen("31");
        assertEquals(1, nm.size());
        assertTrue(mayChu.nhatKy().isEmpty());
    }
}
