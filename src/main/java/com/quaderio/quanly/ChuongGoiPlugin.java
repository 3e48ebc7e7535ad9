package com.quaderio.quanly;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;

/**
 * Chuông gọi: lấy mã nhận đẩy từ FCM, kiểm và xin quyền thông báo, mở trang Cài đặt,
 * lưu tệp vào mục Tải xuống và nhận dạng giọng nói — để web gọi qua cầu nối.
 */
@CapacitorPlugin(name = "ChuongGoi", permissions = {
    @Permission(alias = "thongBao", strings = Manifest.permission.POST_NOTIFICATIONS)
})
public class ChuongGoiPlugin extends Plugin {

    // Application context, so that the worker threads and callbacks below never use the activity
    // to reach system services.
    private Context ctx() {
        return getContext().getApplicationContext();
    }

    /** Lấy mã nhận đẩy của thiết bị này. */
    @PluginMethod
    public void layMa(PluginCall call) {
        // Loading the Firebase configuration may go to the server, so it runs off the calling
        // thread. Every path ends by resolving or rejecting the call once.
        new Thread(() -> {
            if (!KhoiDongFirebase.daSan(ctx())) {
                // Chưa có cấu hình thì thử tải từ máy chủ.
                if (!KhoiDongFirebase.taiTuMayChu(ctx())) {
                    // Returns here so a token is never requested while no configuration exists.
                    call.reject("Máy chủ chưa cấu hình Firebase", "CHUA_CAU_HINH");
                    return;
                }
            }
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                // A successful task with a null result is treated as a failure.
                if (task.isSuccessful() && task.getResult() != null) {
                    JSObject ret = new JSObject();
                    ret.put("token", task.getResult());
                    call.resolve(ret);
                } else {
                    call.reject("Không lấy được mã nhận thông báo", "LOI_MA");
                }
            });
        }).start();
    }

    // Status shared by trangThai, xinQuyen and sauXinQuyen. Its keys are thongBao, toanManHinh and
    // firebase.
    private JSObject trangThaiHienTai() {
        JSObject ret = new JSObject();
        ret.put("thongBao", NotificationManagerCompat.from(ctx()).areNotificationsEnabled());
        // Toàn màn hình chỉ có từ Android 14; dưới đó quyền dùng ngay mặc định nên báo đã cho.
        boolean toan = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager nm = ctx().getSystemService(NotificationManager.class);
            // A missing NotificationManager is reported as allowed.
            toan = nm == null || nm.canUseFullScreenIntent();
        }
        ret.put("toanManHinh", toan);
        ret.put("firebase", KhoiDongFirebase.daSan(ctx()));
        return ret;
    }

    @PluginMethod
    public void trangThai(PluginCall call) {
        // Chưa có cấu hình Firebase thì thử tải từ máy chủ trên luồng riêng rồi mới báo tình trạng.
        if (!KhoiDongFirebase.daSan(ctx())) {
            // The fetch result is ignored here. The firebase field reports whatever daSan returns
            // after the attempt, and the call resolves on this worker thread.
            new Thread(() -> {
                KhoiDongFirebase.taiTuMayChu(ctx());
                call.resolve(trangThaiHienTai());
            }).start();
        } else {
            call.resolve(trangThaiHienTai());
        }
    }

    /**
     * Xin quyền thông báo (Android 13+). Nếu thông báo vẫn tắt thì mở thẳng trang
     * Cài đặt thông báo của ứng dụng này để người dùng bật bằng tay.
     */
    @PluginMethod
    public void xinQuyen(PluginCall call) {
        // Below API 33 there is no runtime notification permission, so the flow goes straight to
        // the settings check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("thongBao") != PermissionState.GRANTED) {
            // The call stays open and is finished in sauXinQuyen.
            requestPermissionForAlias("thongBao", call, "sauXinQuyen");
            return;
        }
        // Quyền đã cấp mà thông báo vẫn tắt thì mở trang Cài đặt thông báo,
        // rồi trả về tình trạng để trang chỉ dẫn.
        if (!NotificationManagerCompat.from(ctx()).areNotificationsEnabled()) {
            moTrang("thong-bao");
        }
        call.resolve(trangThaiHienTai());
    }

    // Runs after the permission dialog whether the user allows or denies. A denial leaves
    // notifications off, which opens the settings page.
    @PermissionCallback
    private void sauXinQuyen(PluginCall call) {
        if (!NotificationManagerCompat.from(ctx()).areNotificationsEnabled()) {
            moTrang("thong-bao");
        }
        call.resolve(trangThaiHienTai());
    }

    /** Mở thẳng trang Cài đặt cho người dùng bật tay. */
    @PluginMethod
    public void moCaiDat(PluginCall call) {
        // A missing or unknown loai opens the notification settings.
        moTrang(call.getString("loai", "thong-bao"));
        call.resolve();
    }

    private void moTrang(String loai) {
        String goi = ctx().getPackageName();
        Intent y;
        // "toan-man-hinh" below API 34 falls through to the notification settings.
        if ("toan-man-hinh".equals(loai) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            y = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:" + goi));
        } else if ("pin".equals(loai)) {
            // This page lists every app, not only this package, so no package Uri is passed.
            y = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            y = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, goi);
        } else {
            y = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + goi));
        }
        // The fallback below is used when no activity handles the chosen page. The fallback's own
        // start is not inside a try.
        try {
            y.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(y);
        } catch (Exception e) {
            // Máy không có trang đó thì về thẳng trang chi tiết ứng dụng — vẫn tới nơi được.
            Intent du = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + goi))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(du);
        }
    }

    /** Lưu nội dung gốc base64 thành tệp trong mục Tải xuống, rồi mở. */
    @PluginMethod
    public void luuTep(PluginCall call) {
        String ten = call.getString("ten", "tep");
        String kieu = call.getString("kieu", "application/octet-stream");
        String b64 = call.getString("base64", "");
        // Characters that are not allowed in file names become "_". For example, "a/b:c.pdf"
        // becomes "a_b_c.pdf".
        String tenLuu = ten.replaceAll("[\\\\/:*?\"<>|]", "_");
        try {
            // Invalid base64 throws and ends in LOI_LUU. The empty default decodes to an empty
            // file.
            byte[] du = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
            Uri mo;
            // From API 29 the file goes through MediaStore into the shared Downloads folder. Older
            // versions write to the app's own external Downloads directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                android.content.ContentValues v = new android.content.ContentValues();
                v.put(MediaStore.Downloads.DISPLAY_NAME, tenLuu);
                v.put(MediaStore.Downloads.MIME_TYPE, kieu);
                v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                mo = ctx().getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                if (mo == null) throw new IllegalStateException("Không tạo được tệp");
                try (java.io.OutputStream os = ctx().getContentResolver().openOutputStream(mo)) {
                    if (os == null) throw new IllegalStateException("Không ghi được tệp");
                    os.write(du);
                }
            } else {
                File dir = ctx().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                File f = new File(dir, tenLuu);
                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(f)) {
                    fos.write(du);
                }
                // The authority must match the FileProvider declared for this package, or this
                // call throws and the save is rejected.
                mo = FileProvider.getUriForFile(ctx(), ctx().getPackageName() + ".fileprovider", f);
            }
            // A Toast must be shown on the UI thread.
            getActivity().runOnUiThread(() ->
                Toast.makeText(getContext(), "Đã lưu vào Tải xuống: " + tenLuu, Toast.LENGTH_LONG).show());
            // Mở bằng ứng dụng phù hợp — lỗi thì đã có sẵn trong Tải xuống.
            try {
                // The read grant lets the viewing app open the content Uri.
                Intent xem = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(mo, kieu)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // A failure to open, for example when no app handles kieu, still resolves because
                // the file is already saved.
                getActivity().startActivity(xem);
            } catch (Exception ignored) {}
            call.resolve();
        } catch (Exception e) {
            call.reject("Không lưu được tệp: " + e.getMessage(), "LOI_LUU");
        }
    }

    /**
     * Nhận dạng giọng nói bằng bộ nhận dạng của máy (Google), mở hộp nhập lệnh
     * có sẵn của hệ thống.
     */
    @PluginMethod
    public void nghe(PluginCall call) {
        Intent y = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, call.getString("lang", "vi-VN"))
            .putExtra(RecognizerIntent.EXTRA_PROMPT, "Nói tiếng Việt…");
        // Máy không có bộ nhận dạng thì khỏi mở — báo thẳng.
        if (y.resolveActivity(getContext().getPackageManager()) == null) {
            call.reject("Máy chưa có nhận dạng giọng nói của Google", "KHONG_HO_TRO");
            return;
        }
        // The result is delivered to sauNghe with this same call.
        startActivityForResult(call, y, "sauNghe");
    }

    @ActivityCallback
    private void sauNghe(PluginCall call, ActivityResult ket) {
        // The call can be null when the saved call is no longer available.
        if (call == null) return;
        java.util.ArrayList<String> ds = ket.getData() == null
            ? null
            : ket.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        // Cancelling, missing data and an empty result list all reject with HUY.
        if (ket.getResultCode() != Activity.RESULT_OK || ds == null || ds.isEmpty()) {
            call.reject("Đã đóng micro", "HUY");
            return;
        }
        JSObject ret = new JSObject();
        // Only the first result is returned, which is the recognizer's best match.
        ret.put("text", ds.get(0));
        call.resolve(ret);
    }
}
