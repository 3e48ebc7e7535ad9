package com.quaderio.quanly;

import android.app.Application;

/** Khởi động một lần: tạo kênh thông báo. */
public class UngDung extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity or receiver, so the channels exist before any notification is
        // posted.
        KenhThongBao.tao(this);
        // Thử khởi động Firebase từ cấu hình đã lưu.
        KhoiDongFirebase.thu(this);
    }
}
