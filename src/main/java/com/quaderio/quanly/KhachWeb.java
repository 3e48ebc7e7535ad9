/*
 * A Capacitor bridge WebView client that keeps all inherited behaviour and overrides only the HTTP
 * error callback, with an empty body.
 */
package com.quaderio.quanly;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

public class KhachWeb extends BridgeWebViewClient {

    public KhachWeb(Bridge cau) {
        super(cau);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Bỏ qua lỗi HTTP.
    }
}
