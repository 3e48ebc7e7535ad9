package com.quaderio.quanly;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

/**
 * Capacitor host activity. It adds back-button navigation, file downloads and opening a page from
 * the "url" extra of launch intents.
 */
public class MainActivity extends BridgeActivity {

    /** App đang hiện ở tiền cảnh. */
    static volatile boolean dangHien = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Đăng ký plugin cầu nối TRƯỚC khi khởi tạo Bridge (super.onCreate bên dưới).
        registerPlugin(ChuongGoiPlugin.class);
        super.onCreate(savedInstanceState);

        Bridge cau = getBridge();
        // The bridge exists only after super.onCreate, so the client can only be replaced here.
        cau.setWebViewClient(new KhachWeb(cau));
        batKhoaTruyCap();
        // Tải cấu hình Firebase từ máy chủ ở luồng phụ.
        final Context ngcSan = getApplicationContext();
        // The thread captures the application context, so it never holds on to this activity.
        new Thread(() -> KhoiDongFirebase.taiTuMayChu(ngcSan)).start();
        caiTaiVe();

        // Nút Quay lại cứng: quay lại trang trước trong web; hết lịch sử mới về màn hình chính.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView web = getBridge().getWebView();
                // moveTaskToBack keeps the activity and its page alive instead of finishing it.
                if (web.canGoBack()) web.goBack();
                else moveTaskToBack(true);
            }
        });

        // Android 13+: xin quyền gửi thông báo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 7 keeps this request apart from the storage request, which uses 8.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7);
        }

        // Covers a cold start. Later intents to a running activity arrive through onNewIntent.
        moTrang(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        moTrang(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        dangHien = true;
    }

    @Override
    public void onPause() {
        dangHien = false;
        // Ghi cookie của WebView xuống đĩa khi app rời tiền cảnh để giữ phiên đăng nhập.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    /** Bật hỗ trợ Web Authentication cho WebView nếu có. */
    private void batKhoaTruyCap() {
        // Any failure is swallowed, and the WebView then runs without this setting.
        try {
            if (androidx.webkit.WebViewFeature.isFeatureSupported(
                    androidx.webkit.WebViewFeature.WEB_AUTHENTICATION)) {
                androidx.webkit.WebSettingsCompat.setWebAuthenticationSupport(
                        getBridge().getWebView().getSettings(),
                        androidx.webkit.WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP);
            }
        } catch (Exception ignored) {
        }
    }

    /** Mở trang theo đường dẫn "url" trong intent. */
    private void moTrang(Intent intent) {
        String d = intent == null ? null : intent.getStringExtra(CuocGoiDen.EXTRA_URL);
        if (d == null) {
            return;
        }
        // Removing the extra makes a second moTrang on the same Intent object do nothing.
        intent.removeExtra(CuocGoiDen.EXTRA_URL);
        // duongDan turns anything that is not a root-relative path into the home page.
        String toi = MayChu.duongDan(this, d);
        WebView web = getBridge().getWebView();
        web.post(() -> web.loadUrl(toi));
    }

    /** Tên tệp tải về: ưu tiên filename* (RFC 5987, giải mã UTF-8),
     *  rỗng thì đoán từ filename thường/URL. */
    static String tenTep(String url, String contentDisposition, String mime) {
        if (contentDisposition != null) {
            java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("filename\\*=(?:UTF-8|utf-8)''([^;]+)").matcher(contentDisposition);
            if (m.find()) {
                try {
                    String ten = java.net.URLDecoder.decode(m.group(1).trim(), "UTF-8")
                        .replaceAll("[\\\\/:*?\"<>|]", "_"); // ký tự cấm trong tên tệp
                    // A name that decodes to empty, or fails to decode, falls through to
                    // guessFileName.
                    if (!ten.isEmpty()) {
                        return ten;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return URLUtil.guessFileName(url, contentDisposition, mime);
    }

    /** Biến các link tải tệp trong WebView thành tải nền kèm thông báo (dùng lại phiên đăng nhập qua cookie). */
    private void caiTaiVe() {
        getBridge().getWebView().setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // Chỉ tải URL http/https qua DownloadManager; loại khác thì báo người dùng.
            if (!URLUtil.isNetworkUrl(url)) {
                Toast.makeText(MainActivity.this,
                    "Tệp này chưa tải được trong ứng dụng – mở bằng trình duyệt.",
                    Toast.LENGTH_LONG).show();
                return;
            }
            try {
                String tenTep = tenTep(url, contentDisposition, mimeType);
                DownloadManager.Request yeuCau = new DownloadManager.Request(Uri.parse(url))
                    .setMimeType(mimeType)
                    .addRequestHeader("User-Agent", userAgent)
                    .setTitle(tenTep)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Android Q trở lên: ghi thẳng vào thư mục Downloads công cộng, không cần xin quyền lưu trữ.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // This download does not wait for the answer. It goes to the app's own
                        // external Downloads folder, which needs no storage permission.
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
                        yeuCau.setDestinationInExternalFilesDir(MainActivity.this, Environment.DIRECTORY_DOWNLOADS, tenTep);
                    } else {
                        yeuCau.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, tenTep);
                    }
                } else {
                    yeuCau.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, tenTep);
                }
                // Gắn cookie phiên đăng nhập của WebView.
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null) {
                    yeuCau.addRequestHeader("Cookie", cookie);
                }
                DownloadManager dm = getSystemService(DownloadManager.class);
                if (dm != null) {
                    dm.enqueue(yeuCau);
                }
                Toast.makeText(MainActivity.this, "Đang tải về: " + tenTep, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(MainActivity.this, "Không tải được tệp.", Toast.LENGTH_LONG).show();
            }
        });
    }
}
