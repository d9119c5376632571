package com.fc.share.http;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.fc.share.AppStart;
import com.fc.share.ui.activity.MainActivity;
import com.fc.share.ui.activity.choicefile.MediaRows;
import com.fc.share.ui.activity.webtransfer.WebShareActivity;
import com.fc.share.ui.activity.webtransfer.WebTransferRecvActivity;
import com.fc.share.util.SettingsStore;
import com.fc.share.util.ShareUtil;
import com.feiniaokc.fc.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A browser on the same network (a plain HTTP client on loopback) against the web share screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpServerTest {

    /**
     * The only browser thread. Requests submitted here run one at a time, off the test thread, so
     * the test thread stays free to run the looper.
     */
    private final ExecutorService browser = Executors.newSingleThreadExecutor();
    private WebShareActivity web;
    private String base;

    /** A browser refused on the phone gets no sid; approved, it browses, downloads and uploads. */
    @Test
    public void approvedBrowserBrowsesDownloadsAndUploads() throws Exception {
        openWebShare();
        // The picture sits under the rootPath setting. ws_media_list later reports this same path,
        // and ws_download serves the file from it.
        File picture = new File(SettingsStore.getInstance().getString("rootPath", ""), "DCIM/Camera/p1.jpg");
        picture.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // This MediaStore row points at the file just written. The server's count, album and list
        // answers are expected to show one photo, in the Camera bucket.
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, picture.getPath());
        row.put(MediaStore.Images.Media.DISPLAY_NAME, picture.getName());
        row.put(MediaStore.Images.Media.DATE_TAKEN, 1700000000000L);
        row.put(MediaStore.Images.Media.ORIENTATION, 0);
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        row.put(MediaStore.Images.ImageColumns.BUCKET_ID, 1);
        row.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, "Camera");
        row.put(MediaStore.Images.Media.SIZE, picture.length());
        web.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);

        // Before any session exists, the root page must already reference the script, and the
        // script must reference the upload endpoint.
        assertTrue(new String(fetch("/"), "UTF-8").contains("/dist/entry.js"));
        assertTrue(new String(fetch("/dist/entry.js"), "UTF-8").contains("/ws_upload"));
        // The auth request stays pending on the browser thread while answerDialog finds the
        // phone's dialog and presses the left button, which refuses it.
        Future<byte[]> auth = browser.submit(() -> get("/ws_auth?t=1"));
        answerDialog(R.id.dialog_btn_left);
        JSONObject refused = new JSONObject(text(auth));
        // A refusal answers with status 1 and an empty sid. An empty sid is then rejected with
        // 404.
        assertEquals(1, refused.getInt("status"));
        assertEquals("", refused.getString("sid"));
        assertEquals(404, (int) call(() -> status("/ws_device?req=info&sid=")));

        // This time the right button approves, and the answer carries a sid that is 36 characters
        // long.
        auth = browser.submit(() -> get("/ws_auth?t=2"));
        answerDialog(R.id.dialog_btn_right);
        String sid = new JSONObject(text(auth)).getString("sid");
        assertEquals(36, sid.length());
        assertEquals(404, (int) call(() -> status("/ws_device?req=info&sid=wrong")));
        // The second client is refused with an empty sid. Its raw answer starts with HTTP headers,
        // so the JSON is cut from the first '{'.
        String other = call(() -> authFrom("127.0.0.2"));
        assertEquals("", new JSONObject(other.substring(other.indexOf('{'))).getString("sid"));
        assertEquals(0, json("/ws_device?req=info&sid=" + sid).getInt("status"));

        // The count arrives as the string "1", matching the single inserted row.
        assertEquals("1", json("/ws_media_count?sid=" + sid).getJSONObject("info").getString("photo"));
        JSONObject album = json("/ws_media_albums?sid=" + sid).getJSONArray("albums").getJSONObject(0);
        // The first album's id selects the photo list. The first item's id then drives the
        // thumbnail request.
        JSONObject item = json("/ws_media_list?type=photo&album_id=" + album.getString("id") + "&sid=" + sid)
                .getJSONArray("list").getJSONObject(0);
        assertEquals(picture.getPath(), item.getString("filepath"));
        byte[] thumb = fetch("/ws_thumbnail?type=photo&id=" + item.getString("id") + "&width=100&height=100&sid=" + sid);
        // A JPEG begins with byte 0xFF, so this check shows the thumbnail is image data and not a
        // text error body.
        assertEquals((byte) 0xFF, thumb[0]);
        JSONObject folder = json("/ws_folder?path=" + picture.getParent() + "&sid=" + sid).getJSONObject("folder");
        assertEquals("p1.jpg", folder.getJSONArray("items").getJSONObject(0).getString("name"));
        // The download must match the file on disk byte for byte.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), fetch("/ws_download?path=" + picture.getPath() + "&sid=" + sid));

        // Seed 7 makes the 20000 bytes the same on every run.
        byte[] song = new byte[20000];
        new Random(7).nextBytes(song);
        // The upload goes through call because the server finishes its work on the looper. The
        // answer gives a type and the saved item's filepath.
        JSONObject uploaded = new JSONObject(new String(call(() -> upload("/ws_upload?sid=" + sid, "song.mp3", song)), "UTF-8"));
        assertEquals("music", uploaded.getString("type"));
        File saved = new File(uploaded.getJSONObject("item").getString("filepath"));
        // The test expects a "music" upload to be saved in the directory that getSaveDir(4)
        // returns.
        assertEquals(new File(ShareUtil.getSaveDir(4), "song.mp3"), saved);
        assertArrayEquals(song, Files.readAllBytes(saved.toPath()));
        // The upload also opens the receive screen, which lists the song after 300 ms of looper
        // time.
        WebTransferRecvActivity recv = (WebTransferRecvActivity) AppStart.next(3000);
        AppStart.run(300);
        ListView list = recv.findViewById(R.id.list);
        assertEquals("song.mp3", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());

        // Closing asks for confirmation. Approving it finishes both web screens, which leaves
        // closeWebShare nothing to back out of.
        web.findViewById(R.id.closeConnection).performClick();
        answerDialog(R.id.dialog_btn_right);
        assertTrue(web.isFinishing() && recv.isFinishing());
    }

    @After
    public void closeWebShare() throws Exception {
        // The user leaves the screen, which stops the server.
        if (web != null && !web.isFinishing()) {
            web.onBackPressed();
            AppStart.run(100);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Back may finish the screen at once or ask first. The dialog is answered only if the
            // screen is still open.
            if (!web.isFinishing() && dialog != null && dialog.isShowing()) {
                dialog.findViewById(R.id.dialog_btn_right).performClick();
            }
        }
        AppStart.run(200);
        // Stops the browser thread and interrupts any request still pending.
        browser.shutdownNow();
        try {
            new java.net.Socket("127.0.0.1", Integer.parseInt(base.substring(base.lastIndexOf(':') + 1))).close();
            throw new AssertionError("the web share server still runs");
        } catch (IOException stopped) {
        }
    }

    /** The phone is on Wi-Fi and has its permissions; the user opens web share from the drawer. */
    private void openWebShare() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        MediaRows.install();
        MainActivity main = AppStart.home();
        // The SSID carries quotes, as WifiManager reports it. The loopback address makes the
        // server reachable from this JVM.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("\"HomeWiFi\"");
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) main.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        main.findViewById(R.id.main_webshare).performClick();
        web = (WebShareActivity) AppStart.next(3000);
        // After this CONNECTED broadcast, the ip view is polled until it holds text.
        Intent state = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        state.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                1, 0, true, NetworkInfo.State.CONNECTED));
        web.sendBroadcast(state);
        TextView ip = web.findViewById(R.id.ip);
        // Up to 50 rounds of 100 ms, about 5 s, for the server to start and the ip view to fill.
        for (int i = 0; i < 50 && ip.getText().length() == 0; i++) {
            AppStart.run(100);
        }
        base = ip.getText().toString();
        // The failure message is base itself, so a failure shows exactly what the screen
        // displayed.
        assertTrue(base, base.matches("http://127\\.0\\.0\\.1:(8888|6666)"));
    }

    private void answerDialog(int button) throws InterruptedException {
        // Runs the looper in 100 ms steps, up to 50 times, until a dialog shows. The extra run
        // after the click lets the click's work finish on the looper.
        for (int i = 0; i < 50; i++) {
            AppStart.run(100);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.findViewById(button).performClick();
                AppStart.run(100);
                return;
            }
        }
        throw new AssertionError("no dialog");
    }

    /** Waits for the browser's answer while the phone's main looper runs. */
    private <T> T call(Callable<T> request) throws Exception {
        // Polls in 50 ms looper steps. Blocking on get() alone would freeze the main looper, which
        // the server's answer may need.
        Future<T> answer = browser.submit(request);
        while (!answer.isDone()) {
            AppStart.run(50);
        }
        return answer.get();
    }

    private String text(Future<byte[]> answer) throws Exception {
        // The same wait as call, for a request that was already submitted; the bytes are then
        // decoded as UTF-8.
        while (!answer.isDone()) {
            AppStart.run(50);
        }
        return new String(answer.get(), "UTF-8");
    }

    private JSONObject json(String path) throws Exception {
        return new JSONObject(new String(fetch(path), "UTF-8"));
    }

    private byte[] fetch(String path) throws Exception {
        return call(() -> get(path));
    }

    private byte[] get(String path) throws IOException {
        // Each request opens its own connection with a 10 s read timeout, so a server that hangs
        // fails the test instead of blocking it forever.
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setReadTimeout(10000);
        return read(connection);
    }

    /** A second browser, on another address, asks to connect while the first one holds the session. */
    private String authFrom(String address) throws IOException {
        int port = Integer.parseInt(base.substring(base.lastIndexOf(':') + 1));
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port, InetAddress.getByName(address), 0)) {
            socket.setSoTimeout(10000);
            // A hand-written HTTP/1.1 request. The whole response, headers included, is read byte
            // by byte until the server closes the socket, and the 10 s timeout bounds the wait.
            socket.getOutputStream().write("GET /ws_auth?t=3 HTTP/1.1\r\nHost: phone\r\n\r\n".getBytes("UTF-8"));
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            for (int b; (b = in.read()) != -1; ) {
                answer.write(b);
            }
            return answer.toString("UTF-8").trim();
        }
    }

    private int status(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setReadTimeout(10000);
        // getResponseCode returns a 404 as a number. getInputStream would throw on it instead.
        return connection.getResponseCode();
    }

    /**
     * The page's upload form: size and name fields, then the file. Its last 2 bytes and the end boundary arrive
     * after pauses, as on a slow network, so the read that completes the file holds only those 2 bytes.
     */
    private byte[] upload(String path, String name, byte[] data) throws IOException, InterruptedException {
        String boundary = "----b7";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The size field carries data.length, for example 20000 for the song. It comes ahead of
        // the name field and the file part.
        String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"size\"\r\n\r\n" + data.length + "\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\n" + name + "\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n";
        body.write(head.getBytes("UTF-8"));
        body.write(data);
        byte[] end = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
        body.write(end);
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setReadTimeout(10000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Fixed-length streaming sends the body in the three separate writes below, instead of
        // buffering it whole.
        connection.setFixedLengthStreamingMode(body.size());
        try (OutputStream out = connection.getOutputStream()) {
            // tail is the end marker plus the file's last 2 bytes. The end marker is 14 bytes, so
            // tail is 16. With the song, the first write stops 2 bytes short of the file's end,
            // the second write sends those 2 bytes, and the third sends the marker.
            int tail = end.length + 2;
            out.write(body.toByteArray(), 0, body.size() - tail);
            out.flush();
            Thread.sleep(300);
            out.write(body.toByteArray(), body.size() - tail, 2);
            out.flush();
            Thread.sleep(300);
            out.write(end);
        }
        return read(connection);
    }

    private static byte[] read(HttpURLConnection connection) throws IOException {
        // Reads until end of stream in 4 KB chunks. getInputStream throws on an error status, so
        // only successful answers return here.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
