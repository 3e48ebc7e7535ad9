package com.quaderio.quanly;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Khởi động Firebase từ cấu hình lưu trong bộ nhớ của app. */
public final class KhoiDongFirebase {

    private static final String TAG = "MTBT";
    private static final String KHO = "mtbt-firebase";

    private KhoiDongFirebase() {
    }

    /** Đã khởi động xong chưa. */
    public static synchronized boolean daSan(Context ngc) {
        // Any FirebaseApp counts, including one not started by this class.
        return !FirebaseApp.getApps(ngc).isEmpty();
    }

    /** Thử khởi động từ cache bộ nhớ app; true nếu đã sẵn sàng để gửi FCM. */
    public static synchronized boolean thu(Context ngc) {
        // Returning early avoids a second initializeApp for the default app, which Firebase
        // rejects with an exception.
        if (!FirebaseApp.getApps(ngc).isEmpty()) {
            return true;
        }
        SharedPreferences cache = ngc.getSharedPreferences(KHO, Context.MODE_PRIVATE);
        String apiKey = cache.getString("apiKey", null);
        String appId = cache.getString("appId", null);
        String projectId = cache.getString("projectId", null);
        String senderId = cache.getString("senderId", null);
        // All four values are needed. A partial or empty cache, such as before the first download,
        // leaves Firebase off.
        if (apiKey == null || appId == null || projectId == null || senderId == null) {
            return false;
        }
        try {
            FirebaseApp.initializeApp(ngc, new FirebaseOptions.Builder()
                .setApiKey(apiKey)
                .setApplicationId(appId)
                .setProjectId(projectId)
                .setGcmSenderId(senderId)
                .build());
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Không khởi động được Firebase", e);
            return false;
        }
    }

    /** Lấy cấu hình Firebase từ máy chủ rồi lưu (chạy ở luồng phụ), sau đó thử khởi động bằng cấu hình đã lưu. */
    public static boolean taiTuMayChu(Context ngc) {
        HttpURLConnection noi = null;
        try {
            noi = (HttpURLConnection) new URL(MayChu.diaChi(ngc) + "/api/ung-dung/cau-hinh").openConnection();
            noi.setConnectTimeout(10000);
            noi.setReadTimeout(10000);
            // On a non-200 status the cache stays as it was.
            if (noi.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return thu(ngc);
            }
            InputStream vao = noi.getInputStream();
            ByteArrayOutputStream dem = new ByteArrayOutputStream();
            byte[] dd = new byte[4096];
            int n;
            while ((n = vao.read(dd)) > 0) {
                dem.write(dd, 0, n);
            }
            vao.close();
            // A response without a "firebase" object leaves the cache untouched. getString throws
            // on any missing key before apply, so the four values are saved together or not at
            // all.
            JSONObject fb = new JSONObject(dem.toString("UTF-8")).optJSONObject("firebase");
            if (fb != null) {
                // apply updates the in-memory preferences at once, so the thu call below already
                // sees the new values.
                ngc.getSharedPreferences(KHO, Context.MODE_PRIVATE).edit()
                    .putString("apiKey", fb.getString("apiKey"))
                    .putString("appId", fb.getString("appId"))
                    .putString("projectId", fb.getString("projectId"))
                    .putString("senderId", fb.getString("senderId"))
                    .apply();
            }
        } catch (Exception e) {
            Log.w(TAG, "Không tải được cấu hình ứng dụng", e);
            return thu(ngc);
        } finally {
            // Releases the socket on every path, also when reading the response fails partway.
            if (noi != null) {
                noi.disconnect();
            }
        }
        // If Firebase was already started from older cached values, thu returns true early and new
        // values only take effect after the process restarts.
        return thu(ngc);
    }
}
