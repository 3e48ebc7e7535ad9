package com.quaderio.quanly;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.google.firebase.FirebaseApp;

import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The host's part under Robolectric: a WebView package, a ServiceWorkerController, clean statics. */
final class MoiTruong {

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

    /** Before each test: a current WebView package for the Bridge, and no app state left over. */
    static void chuanBi() {
        PackageInfo goi = new PackageInfo();
        goi.packageName = "com.google.android.webview";
        goi.versionName = "124.0.6367.0";
        ShadowWebView.setCurrentWebViewPackage(goi);
        FirebaseApp.clearInstancesForTest();
        MainActivity.dangHien = false;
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
