package com.quaderio.quanly;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Trình bày một cuộc gọi đến lên màn khoá: mở thẳng màn Trả lời/Từ chối dù máy
 * đang tắt màn hoặc đã đóng ứng dụng, kèm thông báo có nút để người dùng bấm ngay.
 */
public final class CuocGoiDen {

    /**
     * Extra keys shared with the screens and receiver that these intents open.
     */
    static final String EXTRA_CALL = "callId";
    static final String EXTRA_URL = "url";
    static final String EXTRA_TIEU_DE = "tieuDe";
    static final String EXTRA_NOI_DUNG = "noiDung";

    /** Các cuộc gọi đã xử lý — không hiện lại nữa. */
    private static final Set<String> DA_XU_LY = Collections.synchronizedSet(new HashSet<String>());

    private CuocGoiDen() {}

    /** Đánh dấu cuộc gọi đã xử lý xong — gọi lại sau đó thì không đổ chuông nữa. */
    static void daXuLy(String callId) {
        // Once the set holds more than 200 ids it is emptied completely, so earlier calls could
        // ring again. The set lives only in process memory.
        if (DA_XU_LY.size() > 200) DA_XU_LY.clear();
        DA_XU_LY.add(callId);
    }

    /** Mã thông báo ổn định theo cuộc gọi, để huỷ/đè đúng cái đang hiện. */
    static int maThongBao(String callId) {
        // For example, callId "7" hashes "goi-7". DichVuTinNhan strips the same "goi-" prefix from
        // its tag.
        return ("goi-" + callId).hashCode();
    }

    static PendingIntent moPhanMem(Context ctx, String url, int req) {
        return PendingIntent.getActivity(
            ctx, req,
            new Intent(ctx, MainActivity.class)
                .putExtra(EXTRA_URL, url)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            coCo()
        );
    }

    static int coCo() {
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later. UPDATE_CURRENT
        // replaces the extras of an existing matching PendingIntent.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    /** Hiện cuộc gọi đến. */
    public static void hien(Context ctx, String callId, String tieuDe, String noiDung, String url) {
        // Calls that are already handled are dropped silently.
        if (DA_XU_LY.contains(callId)) return;

        int ma = maThongBao(callId);
        PendingIntent manh = PendingIntent.getActivity(
            ctx, ma,
            new Intent(ctx, ManHinhCuocGoi.class)
                .putExtra(EXTRA_CALL, callId)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TIEU_DE, tieuDe)
                .putExtra(EXTRA_NOI_DUNG, noiDung)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION),
            coCo()
        );
        Intent tuChoiDen = new Intent(ctx, NhanHanhDong.class)
            .setAction(NhanHanhDong.TU_CHOI)
            .putExtra(EXTRA_CALL, callId);
        // The request codes ma, ma + 1 and ma + 2 keep the three PendingIntents of one call apart.
        PendingIntent tuChoi = PendingIntent.getBroadcast(ctx, ma + 1, tuChoiDen, coCo());

        // The notification times out after 50 s, even though it is ongoing.
        NotificationCompat.Builder tb = new NotificationCompat.Builder(ctx, KenhThongBao.CUOC_GOI)
            .setSmallIcon(R.drawable.ic_cuoc_goi)
            .setContentTitle(tieuDe)
            .setContentText(noiDung)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setVibrate(KenhThongBao.RUNG)
            .setOngoing(true)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setTimeoutAfter(50_000)
            .setFullScreenIntent(manh, true)
            .setContentIntent(manh)
            .addAction(0, "Từ chối", tuChoi)
            .addAction(0, "Nghe", moPhanMem(ctx, url, ma + 2));

        Notification n = tb.build();
        // FLAG_INSISTENT repeats the sound until the notification is cancelled or dismissed.
        n.flags |= Notification.FLAG_INSISTENT;

        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) nm.notify(ma, n);
    }

    /** Bỏ đổ chuông và gỡ thông báo của cuộc gọi, đóng cả màn cuộc gọi nếu đang hiện. */
    public static void go(Context ctx, String callId) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(maThongBao(callId));
        // The notification is cancelled first, then the call screen is closed if it shows this
        // callId.
        ManHinhCuocGoi.dongNeuLa(callId);
    }
}
