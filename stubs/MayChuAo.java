/*
 * Stand-in for the app's own server (the string may_chu), which does not exist here. It has only
 * what the app calls:
 *   GET  /api/ung-dung/cau-hinh  200 {"firebase": <the settings file>} while the settings file
 *                                exists, 200 {} while it does not, 500 when it cannot be read.
 *   POST /api/chat/goi           takes {"hanhDong": ..., "callId": ...} and the Cookie header,
 *                                records the action for that call and prints it.
 * Start: java stubs/MayChuAo.java PORT FIREBASE_JSON (the file holds apiKey, appId, projectId and
 * senderId). Tests start it themselves.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MayChuAo {

    private final HttpServer may;
    private final Path caiDat;
    private final List<String> nhatKy = new CopyOnWriteArrayList<>();

    public MayChuAo(int cong, Path caiDat) throws IOException {
        this.caiDat = caiDat;
        may = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), cong), 0);
        may.createContext("/api/ung-dung/cau-hinh", this::cauHinh);
        may.createContext("/api/chat/goi", this::goi);
        may.start();
    }

    public static void main(String[] args) throws IOException {
        new MayChuAo(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("MayChuAo on port " + args[0]);
    }

    /** What was handled, one line a request, as printed. */
    public List<String> nhatKy() {
        return nhatKy;
    }

    public void dung() {
        may.stop(0);
    }

    private void ghi(String dong) {
        nhatKy.add(dong);
        System.out.println(dong);
    }

    private void cauHinh(HttpExchange x) throws IOException {
        ghi(x.getRequestMethod() + " " + x.getRequestURI());
        if (!Files.exists(caiDat)) {
            tra(x, 200, "{}");
        } else {
            String firebase;
            try {
                firebase = new String(Files.readAllBytes(caiDat), StandardCharsets.UTF_8);
            } catch (IOException e) {
                tra(x, 500, "{}");
                return;
            }
            tra(x, 200, "{\"firebase\":" + firebase + "}");
        }
    }

    private void goi(HttpExchange x) throws IOException {
        String than = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String callId = giaTri(than, "callId");
        String hanhDong = giaTri(than, "hanhDong");
        if (callId == null || hanhDong == null) {
            tra(x, 400, "{}");
            return;
        }
        ghi("POST /api/chat/goi " + callId + " " + hanhDong + " cookie=" + x.getRequestHeaders().getFirst("Cookie"));
        tra(x, 200, "{\"ok\":true}");
    }

    /** A string value of a flat JSON object. */
    private static String giaTri(String json, String khoa) {
        Matcher m = Pattern.compile("\"" + khoa + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static void tra(HttpExchange x, int ma, String than) throws IOException {
        byte[] b = than.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(ma, b.length);
        try (OutputStream ra = x.getResponseBody()) {
            ra.write(b);
        }
    }
}
