/*
 * Tests media transfer. genBcsObjectUrl gets a put_url and get_url for an extension, uploadFile
 * sends a file to the put URL, and downloadFile fetches it from the get URL. Refused and
 * unreachable URLs are also checked. Every listener writes the shared field code, where -1 means
 * waiting; each step sets it to -1 first and await runs the service until a listener writes it.
 * progress gathers the percents from both transfer listeners.
 */
package com.baidu.android.imsdk;

import android.app.Application;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Media as ChatFragment's UploadTask and DownloadTask use it: object URLs (69), then upload and download. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImMediaTest extends ImTestSupport.ServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private int code;
    /**
     * Map handed over by genBcsObjectUrl with keys put_url and get_url; null when generation
     * fails.
     */
    private HashMap<String, String> urls;
    private final ArrayList<Integer> progress = new ArrayList<Integer>();

    private final IGenBcsObjectUrlListener urlListener = (errorCode, map) -> {
        code = errorCode;
        urls = map;
    };
    private final IUploadTransferListener upload = new IUploadTransferListener() {
        @Override
        public void onFailed(int errorCode, int type, String filePath) {
            code = errorCode;
        }

        @Override
        public void onFinished(int type, String filePath) {
            code = 0;
        }

        @Override
        public void onProgress(long length, long doneLength, int percent) {
            progress.add(percent);
        }
    };
    private final IDownLoadTransferListener download = new IDownLoadTransferListener() {
        @Override
        public void onFailed(int errorCode) {
            code = errorCode;
        }

        @Override
        public void onProgress(long length, long doneLength, int percent) {
            progress.add(percent);
        }

        @Override
        public void onFinished(String filePath) {
            code = 0;
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ImTestSupport.reset(app);
        IMManager.setAppid(app, 7);
    }

    private void await() throws Exception {
        ImTestSupport.runUntil(app, () -> code != -1);
    }

    @Test
    public void fileMakesTheRoundTrip() throws Exception {
        assertEquals(0, ImTestSupport.login(app, "801", "token-801"));

        code = -1;
        IMManager.genBcsObjectUrl(app, "amr", urlListener);
        await();
        assertEquals(0, code);
        assertTrue(urls.get("get_url").endsWith(".amr"));

        // 300000 bytes from seed 8 give more than two progress callbacks; the last one is 100.
        byte[] bytes = new byte[300000];
        new Random(8).nextBytes(bytes);
        File file = tmp.newFile("voice.amr");
        Files.write(file.toPath(), bytes);
        code = -1;
        IMManager.uploadFile(app, urls.get("put_url"), 2, file.getPath(), upload);
        await();
        assertEquals(0, code);
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertTrue(progress.size() > 2);

        progress.clear();
        // The dl directory does not exist yet; the download has to create it before the bytes
        // compare equal.
        File copy = new File(tmp.getRoot(), "dl/voice.amr");
        code = -1;
        IMManager.downloadFile(app, urls.get("get_url"), copy.getPath(), download);
        await();
        assertEquals(0, code);
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        assertEquals(100, (int) progress.get(progress.size() - 1));
    }

    @Test
    public void refusedAndUnreachableTransfersFail() throws Exception {
        File file = tmp.newFile("img");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // Object URLs under /bcs/ that were never issued fail with HTTP status 404 as the error
        // code, in both directions and without a login.
        String base = "http://127.0.0.1:" + server.port() + "/bcs/";
        code = -1;
        IMManager.uploadFile(app, base + "never-issued", 1, file.getPath(), upload);
        await();
        assertEquals(404, code);
        code = -1;
        IMManager.downloadFile(app, base + "never-issued", new File(tmp.getRoot(), "x").getPath(), download);
        await();
        assertEquals(404, code);

        // A port bound and closed again has no listener: URL generation, upload and download all
        // answer 1001, and a failed generation passes a null map.
        ServerSocket socket = new ServerSocket(0);
        String closed = "http://127.0.0.1:" + socket.getLocalPort();
        socket.close();
        System.setProperty("imsdk.server", closed);
        code = -1;
        IMManager.genBcsObjectUrl(app, null, urlListener);
        await();
        assertEquals(1001, code);
        assertNull(urls);
        code = -1;
        IMManager.uploadFile(app, closed + "/bcs/a", 1, file.getPath(), upload);
        await();
        assertEquals(1001, code);
        code = -1;
        IMManager.downloadFile(app, closed + "/bcs/a", new File(tmp.getRoot(), "y").getPath(), download);
        await();
        assertEquals(1001, code);
    }
}
