package com.quaderio.quanly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        MoiTruong.chuanBi();
    }

    private static WebView web(MainActivity a) {
        return a.getBridge().getWebView();
    }

    @Test
    public void startLoadsTheServerWithThePluginAndTheWebClient() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(web(a));
        assertEquals("http://localhost:8080", web.getLastLoadedUrl());
        assertNotNull(a.getBridge().getPlugin("ChuongGoi"));
        assertTrue(web.getWebViewClient() instanceof KhachWeb);
        ShadowActivity.PermissionsRequest xin = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, xin.requestedPermissions[0]);
        // No server listens here: the Firebase config fetch fails and is only logged.
        MoiTruong.cho(() -> ShadowLog.getLogsForTag("MTBT").stream()
            .anyMatch(l -> l.msg.equals("Không tải được cấu hình ứng dụng")));
        assertFalse(a.isFinishing());
    }

    @Test
    public void theUrlExtraOpensAPageOnTheServerOnce() {
        Intent dau = new Intent().putExtra("url", "/don-hang/7");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, dau).setup();
        ShadowLooper.idleMainLooper();
        ShadowWebView web = shadowOf(web(c.get()));
        assertEquals("http://localhost:8080/don-hang/7", web.getLastLoadedUrl());
        assertFalse(dau.hasExtra("url"));

        c.newIntent(new Intent().putExtra("url", "https://ngoai.example/x"));
        ShadowLooper.idleMainLooper();
        assertEquals("http://localhost:8080/trang-chu", web.getLastLoadedUrl());
        assertEquals("http://localhost:8080/trang-chu", MayChu.duongDan(c.get(), "//ngoai.example"));
        assertEquals("http://localhost:8080/trang-chu", MayChu.duongDan(c.get(), null));
    }

    @Test
    public void backGoesBackInTheWebThenMovesTheTaskBack() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(web(a));
        web.setCanGoBack(true);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(shadowOf(a).isTaskMovedToBack());

        web.setCanGoBack(false);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertFalse(a.isFinishing());
    }

    @Test
    public void aLinkIsDownloadedWithTheSessionAndItsDecodedName() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String url = "http://localhost:8080/tep/9";
        CookieManager.getInstance().setCookie(url, "phien=abc");
        shadowOf(web(a)).getDownloadListener().onDownloadStart(url, "TrinhDuyet/1",
            "attachment; filename=\"x.pdf\"; filename*=UTF-8''B%C3%A1o%20c%C3%A1o%3A7.pdf", "application/pdf", 10);

        ShadowDownloadManager dm = shadowOf(a.getSystemService(DownloadManager.class));
        assertEquals(1, dm.getRequestCount());
        ShadowDownloadManager.ShadowRequest yc = shadowOf(dm.getRequest(0));
        assertEquals(Uri.parse(url), yc.getUri());
        assertEquals("Báo cáo_7.pdf", yc.getTitle().toString());
        List<Pair<String, String>> dau = yc.getRequestHeaders();
        assertTrue(dau.contains(Pair.create("User-Agent", "TrinhDuyet/1")));
        assertTrue(dau.contains(Pair.create("Cookie", "phien=abc")));
        assertEquals("Đang tải về: Báo cáo_7.pdf", ShadowToast.getTextOfLatestToast());

        shadowOf(web(a)).getDownloadListener().onDownloadStart("blob:http://localhost:8080/1", "", null, "", 1);
        assertEquals(1, dm.getRequestCount());
        assertEquals("Tệp này chưa tải được trong ứng dụng – mở bằng trình duyệt.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNameWithoutFilenameStarIsGuessed() {
        assertEquals("bang-gia.xlsx", MainActivity.tenTep("http://localhost:8080/a", "attachment; filename=\"bang-gia.xlsx\"", null));
        assertEquals("so.csv", MainActivity.tenTep("http://localhost:8080/so.csv", null, null));
    }
}
