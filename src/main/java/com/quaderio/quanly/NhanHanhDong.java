package com.quaderio.quanly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/** Nhận nút Từ chối trên thông báo cuộc gọi: từ chối mà không cần mở app. */
public class NhanHanhDong extends BroadcastReceiver {

    static final String TU_CHOI = "com.quaderio.quanly.TU_CHOI";

    @Override
    public void onReceive(Context ngc, Intent y) {
        // Broadcasts with other actions are ignored.
        if (!TU_CHOI.equals(y.getAction())) {
            return;
        }
        String callId = y.getStringExtra(CuocGoiDen.EXTRA_CALL);
        if (callId == null) {
            return;
        }
        // goAsync keeps the broadcast alive until the worker thread calls finish.
        tuChoi(ngc.getApplicationContext(), callId, goAsync());
    }

    /** Từ chối cuộc gọi: đánh dấu đã xử lý tại máy trước, rồi báo máy chủ ở luồng phụ. */
    static void tuChoi(Context ngc, String callId, PendingResult ketQua) {
        CuocGoiDen.daXuLy(callId);
        CuocGoiDen.go(ngc, callId);
        // The cookie is read on the calling thread, before the worker starts.
        final String cook = MayChu.cookie(ngc);
        new Thread(() -> {
            try {
                JSONObject dl = new JSONObject();
                dl.put("hanhDong", "tu-choi");
                dl.put("callId", callId);
                MayChu.guiJson(ngc, "/api/chat/goi", dl.toString(), cook);
            } catch (Exception ignored) {
            } finally {
                // finally makes sure the broadcast is finished even when sending fails.
                if (ketQua != null) {
                    ketQua.finish();
                }
            }
        }).start();
    }
}
