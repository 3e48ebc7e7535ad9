package com.quaderio.quanly;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.MessageHandler;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import stubs.DichVuGoogleAo;
import stubs.MayChuAo;

/**
 * The host's part under Robolectric (a WebView package, a ServiceWorkerController, the full-screen
 * answer of the notification service, clean statics) and the ways the tests reach the app.
 */
final class MoiTruong {

    /** Firebase settings in the form the server keeps them. */
    static final String FIREBASE = "{\"apiKey\":\"AIzaSyA1234567890abcdefghijklmnopqrstuv\","
        + "\"appId\":\"1:1234567890:android:0123456789abcdef\",\"projectId\":\"quanly-thu\",\"senderId\":\"1234567890\"}";

    private static final AtomicInteger SO_GOI = new AtomicInteger();

    private MoiTruong() {}

    /** Robolectric has no WebView provider, so Capacitor's Bridge gets its controller here. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * Robolectric's notification service always refuses full-screen intents. Here the answer
     * follows the USE_FULL_SCREEN_INTENT permission, which a test grants or denies.
     */
    @Implements(NotificationManager.class)
    public static class ShadowQuyenToanManHinh extends ShadowNotificationManager {
        @Implementation(minSdk = 34)
        protected boolean canUseFullScreenIntent() {
            return RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.USE_FULL_SCREEN_INTENT)
                == PackageManager.PERMISSION_GRANTED;
        }
    }

    /** Before each test: a current WebView package for the Bridge, and no app state left over. */
    static void chuanBi() {
        PackageInfo goi = new PackageInfo();
        goi.packageName = "com.google.android.webview";
        goi.versionName = "124.0.6367.0";
        ShadowWebView.setCurrentWebViewPackage(goi);
        FirebaseApp.clearInstancesForTest();
        ReflectionHelpers.callStaticMethod(FirebaseMessaging.class, "clearStoreForTest");
        MainActivity.dangHien = false;
        DichVuGoogleAo.khongCo = false;
    }

    /** The server stand-in at the port of may_chu, serving the settings at caiDat. */
    static MayChuAo mayChu(Context ngc, Path caiDat) throws IOException {
        return new MayChuAo(URI.create(MayChu.diaChi(ngc)).getPort(), caiDat);
    }

    /**
     * Calls a ChuongGoi method the way the web page does, through the "androidBridge" interface,
     * and returns what the bridge hands back to window.Capacitor.fromNative.
     */
    static JSONObject goi(MainActivity a, String phuongThuc, String tuyChon) throws JSONException {
        return ketQua(a, gui(a, phuongThuc, tuyChon));
    }

    /** Starts the call and returns its callbackId. */
    static String gui(MainActivity a, String phuongThuc, String tuyChon) {
        String id = "goi-" + SO_GOI.incrementAndGet();
        ((MessageHandler) shadowOf(a.getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + id + "\",\"pluginId\":\"ChuongGoi\",\"methodName\":\"" + phuongThuc
                + "\",\"options\":" + tuyChon + "}");
        return id;
    }

    /** Waits for the answer to call id. */
    static JSONObject ketQua(MainActivity a, String id) throws JSONException {
        ShadowWebView web = shadowOf(a.getBridge().getWebView());
        cho(() -> {
            String js = web.getLastEvaluatedJavascript();
            return js != null && js.contains("\"callbackId\":\"" + id + "\"");
        });
        String js = web.getLastEvaluatedJavascript();
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** A push message with data given as key, value, key, value… */
    static RemoteMessage tin(String... khoaGiaTri) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("1234567890");
        for (int i = 0; i < khoaGiaTri.length; i += 2) {
            b.addData(khoaGiaTri[i], khoaGiaTri[i + 1]);
        }
        return b.build();
    }

    /** Waits for what a worker thread of the app does, running the main looper meanwhile. */
    static void cho(BooleanSupplier xong) {
        long het = System.currentTimeMillis() + 10000;
        while (!xong.getAsBoolean()) {
            if (System.currentTimeMillis() > het) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
