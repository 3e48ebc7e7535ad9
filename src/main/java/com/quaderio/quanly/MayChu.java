/*
 * Builds server URLs from the may_chu string resource and sends JSON POST requests that carry the
 * WebView's cookie for that server.
 */
package com.quaderio.quanly;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Gọi API máy chủ dùng phiên WebView hiện tại. */
public final class MayChu {

    private MayChu() {
    }

    public static String diaChi(Context ngc) {
        return ngc.getString(R.string.may_chu);
    }

    public static String duongDan(Context ngc, String duongDan) {
        // Only single-slash paths are kept: "/chat" gives base + "/chat", while null, "chat" or
        // "//x" all give base + "/trang-chu".
        String sach = (duongDan == null || !duongDan.startsWith("/") || duongDan.startsWith("//")) ? "/trang-chu" : duongDan;
        return diaChi(ngc) + sach;
    }

    public static String cookie(Context ngc) {
        try {
            // Any exception yields null, which guiJson treats as having no cookie and sends no
            // Cookie header.
            return CookieManager.getInstance().getCookie(diaChi(ngc));
        } catch (Exception e) {
            return null;
        }
    }

    public static void guiJson(Context ngc, String duongDan, String noiDung, String cookie) {
        HttpURLConnection noi = null;
        try {
            // duongDan is appended to the base as is, so it must begin with "/".
            noi = (HttpURLConnection) new URL(diaChi(ngc) + duongDan).openConnection();
            noi.setRequestMethod("POST");
            noi.setConnectTimeout(10000);
            noi.setReadTimeout(10000);
            noi.setDoOutput(true);
            noi.setRequestProperty("Content-Type", "application/json");
            if (cookie != null) {
                noi.setRequestProperty("Cookie", cookie);
            }
            try (OutputStream ra = noi.getOutputStream()) {
                ra.write(noiDung.getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response code completes the exchange; the body is ignored, and any
            // failure is only logged.
            noi.getResponseCode();
        } catch (Exception e) {
            Log.w("MTBT", "Gọi máy chủ lỗi", e);
        } finally {
            // Also when the reply times out or the connection drops.
            if (noi != null) {
                noi.disconnect();
            }
        }
    }
}
