/*
 * Full-screen incoming-call activity that shows over the lock screen and wakes the display.
 * giaoDien builds the layout in code, then nhan fills it from the launching intent, and
 * onNewIntent reuses nhan to refresh the same screen. A weak static reference to the live instance
 * lets dongNeuLa close it when its call id matches. Decline calls NhanHanhDong.tuChoi and
 * finishes; Answer marks the call handled, asks to dismiss the keyguard, then opens MainActivity
 * at the call URL.
 */
package com.quaderio.quanly;

import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** Toàn màn hình cuộc gọi đến — hiện trên màn khoá. */
public class ManHinhCuocGoi extends AppCompatActivity {

    /**
     * Null when the intent lacks the call extra; nhan then finishes the screen, and dongNeuLa
     * never matches it.
     */
    private String callId;
    /**
     * Handed to MainActivity on answer; if null, MainActivity's moTrang returns early and loads no
     * page.
     */
    private String url;
    private TextView tieuDeText;
    private TextView tenText;
    /** Màn đang mở (weak để tránh rò rỉ). */
    private static java.lang.ref.WeakReference<ManHinhCuocGoi> dangMo = new java.lang.ref.WeakReference<>(null);

    /** Đóng màn nếu đang hiện cuộc gọi `callId`. */
    static void dongNeuLa(String callId) {
        // Null when no screen is open or the instance has been collected.
        ManHinhCuocGoi m = dangMo.get();
        // callId must be non-null because equals is called on it; a screen whose own callId is
        // null never matches.
        if (m != null && callId.equals(m.callId)) {
            m.runOnUiThread(m::finish);
        }
    }

    @Override
    protected void onCreate(Bundle luu) {
        super.onCreate(luu);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // API 27+ có setShowWhenLocked/setTurnScreenOn; máy cũ dùng cờ cửa sổ.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            @SuppressWarnings("deprecation")
            int c = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
            getWindow().addFlags(c);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Order matters: giaoDien creates the text views that nhan writes to, so calling nhan
        // first would throw a NullPointerException.
        setContentView(giaoDien());
        nhan(getIntent());
        // Registered after nhan, so a screen that nhan already finished stays referenced until
        // onDestroy clears it.
        dangMo = new java.lang.ref.WeakReference<>(this);
    }

    /** Intent mới: cập nhật nội dung màn tại chỗ. */
    @Override
    protected void onNewIntent(Intent y) {
        super.onNewIntent(y);
        nhan(y);
    }

    @Override
    protected void onDestroy() {
        // Clears only if still pointing at this instance, so a newer screen registered before this
        // one's onDestroy is not dropped.
        if (dangMo.get() == this) {
            dangMo = new java.lang.ref.WeakReference<>(null);
        }
        super.onDestroy();
    }

    /** Đọc thông tin cuộc gọi từ intent; không có callId thì đóng màn. */
    private void nhan(Intent i) {
        // Every field is overwritten from the new intent, so missing extras become null or default
        // text rather than keeping the previous call.
        callId = i.getStringExtra(CuocGoiDen.EXTRA_CALL);
        url = i.getStringExtra(CuocGoiDen.EXTRA_URL);
        String tieuDe = i.getStringExtra(CuocGoiDen.EXTRA_TIEU_DE);
        String noiDung = i.getStringExtra(CuocGoiDen.EXTRA_NOI_DUNG);
        tieuDeText.setText(tieuDe == null ? "Cuộc gọi đến" : tieuDe);
        tenText.setText(noiDung == null ? "" : noiDung);
        if (callId == null) {
            finish();
        }
    }

    private int dp(int x) {
        // Converts dp to pixels; for example, at density 2.75, dp(96) = round(264.0) = 264 px.
        return Math.round(x * getResources().getDisplayMetrics().density);
    }

    private Button nut(String nhan, int mau) {
        Button b = new Button(this);
        b.setText(nhan);
        b.setAllCaps(false);
        b.setTextSize(18f);
        b.setTextColor(Color.WHITE);
        GradientDrawable tron = new GradientDrawable();
        tron.setShape(GradientDrawable.OVAL);
        tron.setColor(mau);
        b.setBackground(tron);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(96), dp(96));
        lp.setMargins(dp(28), 0, dp(28), 0);
        b.setLayoutParams(lp);
        return b;
    }

    private LinearLayout giaoDien() {
        LinearLayout goc = new LinearLayout(this);
        goc.setOrientation(LinearLayout.VERTICAL);
        goc.setGravity(Gravity.CENTER_HORIZONTAL);
        goc.setBackgroundColor(Color.parseColor("#064E3B"));
        goc.setPadding(dp(24), dp(96), dp(24), dp(72));

        TextView tieu = new TextView(this);
        tieu.setText("Cuộc gọi đến · MT BẾN TRE");
        tieu.setTextColor(Color.parseColor("#A7F3D0"));
        tieu.setTextSize(16f);
        tieu.setGravity(Gravity.CENTER);
        goc.addView(tieu);

        tieuDeText = new TextView(this);
        tieuDeText.setTextColor(Color.WHITE);
        tieuDeText.setTextSize(28f);
        tieuDeText.setTypeface(Typeface.DEFAULT_BOLD);
        tieuDeText.setGravity(Gravity.CENTER);
        tieuDeText.setPadding(0, dp(24), 0, dp(8));
        goc.addView(tieuDeText);

        tenText = new TextView(this);
        tenText.setTextColor(Color.parseColor("#D1FAE5"));
        tenText.setTextSize(16f);
        tenText.setGravity(Gravity.CENTER);
        goc.addView(tenText);

        View khoang = new View(this);
        // A zero-height view with weight 1 absorbs the leftover vertical space, pushing the button
        // row to the bottom.
        khoang.setLayoutParams(new LinearLayout.LayoutParams(1, 0, 1f));
        goc.addView(khoang);

        LinearLayout hang = new LinearLayout(this);
        hang.setOrientation(LinearLayout.HORIZONTAL);
        hang.setGravity(Gravity.CENTER);
        Button tuChoi = nut("Từ chối", Color.parseColor("#DC2626"));
        Button nghe = nut("Nghe", Color.parseColor("#16A34A"));
        // Passes a null pending result because no broadcast is involved; the screen closes even
        // without a call id.
        tuChoi.setOnClickListener((v) -> {
            if (callId != null) {
                NhanHanhDong.tuChoi(getApplicationContext(), callId, null);
            }
            finish();
        });
        nghe.setOnClickListener((v) -> nghe());
        hang.addView(tuChoi);
        hang.addView(nghe);
        goc.addView(hang);
        return goc;
    }

    /** Mở ứng dụng vào đúng trang cuộc gọi; xin qua khoá màn trên máy có khoá. */
    private void nghe() {
        // Bấm nghe = đã xử lý cuộc gọi này.
        if (callId != null) {
            // Same two steps, in the same order, as NhanHanhDong.tuChoi, but without the server
            // call.
            CuocGoiDen.daXuLy(callId);
            CuocGoiDen.go(this, callId);
        }
        Runnable mo = () -> {
            // SINGLE_TOP lets an existing MainActivity on top receive onNewIntent, which opens the
            // URL through moTrang.
            Intent chu = new Intent(ManHinhCuocGoi.this, MainActivity.class)
                .putExtra(CuocGoiDen.EXTRA_URL, url)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(chu);
            finish();
        };
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && km != null && km.isKeyguardLocked()) {
            km.requestDismissKeyguard(ManHinhCuocGoi.this, new KeyguardManager.KeyguardDismissCallback() {
                // Every dismissal outcome runs mo, so cancelling or failing to unlock still opens
                // the app and closes this screen.
                @Override public void onDismissSucceeded() { mo.run(); }
                @Override public void onDismissCancelled() { mo.run(); }
                @Override public void onDismissError() { mo.run(); }
            });
        } else {
            mo.run();
        }
    }
}
