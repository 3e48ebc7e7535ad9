package com.quaderio.quanly;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Tạo các kênh thông báo. Mỗi loại tách riêng kênh để cài đặt của cuộc gọi
 * (kêu to, hiện trên màn khoá) không ảnh hưởng tin nhắn thường.
 */
public final class KenhThongBao {

    /** Cuộc gọi đến: kêu to, rung, hiện trên màn khoá, vào cả chế độ Không làm phiền. */
    public static final String CUOC_GOI = "cuoc-goi-den";

    /** Thông báo thường: tin nhắn, chứng từ chờ duyệt, nhắc việc. */
    public static final String THONG_BAO = "thong-bao";

    private KenhThongBao() {}

    /** Nhịp rung khi đổ chuông: nghỉ, rung, nghỉ, rung… */
    static final long[] RUNG = {0, 1000, 600, 1000, 600, 1000, 600};

    public static void tao(Context ctx) {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;

        // Once a channel exists, its sound, vibration and importance can no longer be changed from
        // code. New values need a new channel id.
        NotificationChannel goi = new NotificationChannel(
            CUOC_GOI, "Cuộc gọi đến", NotificationManager.IMPORTANCE_HIGH);
        goi.setDescription("Đổ chuông khi có người gọi trong chat");
        goi.setSound(
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        goi.enableVibration(true);
        // The pattern starts at once, then rings 1000 ms on and 600 ms off, three times.
        goi.setVibrationPattern(RUNG);
        goi.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // Phải bật mới kêu được khi máy đang ở chế độ Không làm phiền.
        goi.setBypassDnd(true);
        // Calling this again with an existing id only updates the name and description.
        nm.createNotificationChannel(goi);

        // High importance gives ordinary messages heads-up display as well.
        NotificationChannel thuong = new NotificationChannel(
            THONG_BAO, "Tin nhắn và thông báo", NotificationManager.IMPORTANCE_HIGH);
        thuong.setDescription("Tin nhắn chat, chứng từ chờ duyệt, nhắc việc");
        nm.createNotificationChannel(thuong);
    }
}
