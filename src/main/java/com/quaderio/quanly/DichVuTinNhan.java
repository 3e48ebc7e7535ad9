package com.quaderio.quanly;

import android.app.Notification;
import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Nhận thông báo đẩy từ FCM: cuộc gọi đến, huỷ cuộc gọi, và thông báo thường.
 * Khi ứng dụng đang hiện thì không hiện thông báo của máy ở đây.
 */
public class DichVuTinNhan extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        // Missing keys become "" through giaTri, so no value below is null.
        Map<String, String> d = msg.getData();
        String loai = giaTri(d, "loai");
        String tag = giaTri(d, "tag");
        String url = giaTri(d, "url");

        // Gọi đến: trình bày lên màn khoá.
        if ("goi".equals(loai)) {
            String callId = giaTri(d, "callId");
            // Without a callId there is nothing to deduplicate or cancel later.
            if (callId.isEmpty()) return;
            // App đang hiện thì không đổ chuông ở đây.
            if (MainActivity.dangHien) return;
            CuocGoiDen.hien(
                this,
                callId,
                giaTri(d, "tieuDe"),
                giaTri(d, "noiDung"),
                url
            );
            return;
        }

        // Huỷ cuộc gọi: tắt chuông.
        if ("huy-goi".equals(loai)) {
            // For example, tag "goi-7" gives callId "7", matching CuocGoiDen.maThongBao.
            if (tag.startsWith("goi-")) {
                CuocGoiDen.go(this, tag.substring(4));
            }
            return;
        }

        // App đang hiện thì không hiện thông báo ở đây.
        if (MainActivity.dangHien) return;

        // Messages with the same tag, or with the same url when there is no tag, replace each
        // other. Messages with both empty share one id.
        String khoa = !tag.isEmpty() ? tag : url;
        // The same hash is used as the request code, so each key gets its own PendingIntent.
        int ma = khoa.hashCode();
        Notification n = new NotificationCompat.Builder(this, KenhThongBao.THONG_BAO)
            .setSmallIcon(R.drawable.ic_thong_bao)
            .setContentTitle(giaTri(d, "tieuDe"))
            .setContentText(giaTri(d, "noiDung"))
            .setStyle(new NotificationCompat.BigTextStyle().bigText(giaTri(d, "noiDung")))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(CuocGoiDen.moPhanMem(this, url, ma))
            .build();

        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.notify(ma, n);
    }

    private static String giaTri(Map<String, String> d, String khoa) {
        String v = d.get(khoa);
        return v == null ? "" : v;
    }

    @Override
    public void onNewToken(String token) {
        // Không cần xử lý ở đây.
    }
}
