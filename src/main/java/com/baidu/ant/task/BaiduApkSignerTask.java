/*
 * Ant task that sends an APK to a remote signing service and stores the signed result. execute
 * first strips any META-INF entries into a temporary copy, then steps through a resumable
 * sequence: a multipart POST whose JSON reply sets logUrl and apkUrl, an optional GET of the
 * signing log, a GET that writes the signed APK to destination, and removal of the temporary copy.
 * Each network step runs on a daemon worker thread that doGet joins with a time limit, turning a
 * failure or timeout into a BuildException that the retry loop in execute catches. Fields set by
 * the attribute setters are shared with the inner thread classes.
 */
package com.baidu.ant.task;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Zip;
import org.apache.tools.ant.types.ZipFileSet;
import org.apache.tools.ant.util.FileUtils;
import org.apache.tools.ant.util.ReaderInputStream;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.json.JSONObject;

/**
 * The setters below follow Ant's setXxx convention, so a build file sets apk, dest, prodkey,
 * retries, server, timeout and verbose as attributes.
 */
public class BaiduApkSignerTask extends Task {

    /**
     * Chunk size for copying response bodies in the content handlers.
     */
    private static final int BIG_BUFFER_SIZE = 100 * 1024; // 100K
    /**
     * Default for numberRetries; execute makes numberRetries + 1 attempts, so 3 gives four
     * attempts.
     */
    private static final int NUMBER_RETRIES = 3;
    /**
     * Used only to vary the temporary APK file name.
     */
    private final Random random = new Random();
    private File destination;
    private File postSource;
    private File srcFile;
    private String logUrl;
    private String apkUrl;
    private boolean verbose;
    private String serverUrl;
    private String prodKey;
    /**
     * Timeout in seconds; the default 300 gives a 300000 ms connect timeout, a 310000 ms socket
     * timeout and a 320000 ms join limit in doGet.
     */
    private long maxTime = 300;
    /**
     * Counted down by execute after each failed attempt; the loop keeps running while it is zero
     * or more.
     */
    private int numberRetries = NUMBER_RETRIES;

    /**
     * Runs a worker thread and turns its outcome into an exception. Registering the thread with
     * the project attributes its log calls to this task, and daemon status keeps a hung request
     * from holding the JVM open. The wait is maxTime + 20 seconds, longer than the HTTP timeouts,
     * so the client normally gives up first.
     */
    private void doGet(GetThread getThread) {
        final String emsg = "task has a problem!!";
        getThread.setDaemon(true);
        getProject().registerThreadTask(getThread, this);
        getThread.start();
        try {
            getThread.join((maxTime + 20) * 1000);
        } catch (InterruptedException e) {
            log("interrupted waiting for GET to finish", Project.MSG_VERBOSE);
        }

        String reason = emsg;
        // Still alive after the wait means a timeout; the thread is interrupted and its success
        // flag stays false.
        if (getThread.isAlive()) {
            reason = "TIME OUT!! " + emsg;
            getThread.interrupt();
        }

        // A stored exception from the worker takes precedence over the generic message, so handler
        // errors such as a bad status surface with their own text.
        if (!getThread.wasSuccessful()) {
            final Exception exception = getThread.getException();
            if (exception != null) {
                throw new BuildException(exception);
            } else {
                throw new BuildException(reason);
            }
        }
    }

    /**
     * Downloads the signed APK from the apkUrl that doPost stored and overwrites destination with
     * it.
     */
    private void doGetApk() {
        if (apkUrl == null || apkUrl.length() == 0) {
            throw new BuildException("apkUrl is null!!");
        }

        doGet(new GetThread(apkUrl, new HttpContentHandler() {
            @Override
            public void onHandleContent(InputStream is) throws Exception {
                FileOutputStream fos = new FileOutputStream(destination);
                byte[] buf = new byte[BIG_BUFFER_SIZE];
                int count;
                try {
                    // Copies until read returns zero or -1; the input stream itself is closed by
                    // GetThread.run afterwards.
                    while ((count = is.read(buf)) > 0) {
                        fos.write(buf, 0, count);
                    }
                } finally {
                    fos.close();
                }
            }
        }));
    }

    /**
     * Fetches the signing log and writes it to the Ant log as one message; execute calls this only
     * in verbose mode.
     */
    private void doGetLog() {
        if (logUrl == null || logUrl.length() == 0) {
            throw new BuildException("logUrl is null!!");
        }

        doGet(new GetThread(logUrl, new HttpContentHandler() {
            @Override
            public void onHandleContent(InputStream is) throws Exception {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\r\n");
                }

                // Every line, including the last, got a trailing CRLF; dropping the final two
                // characters leaves separators only between lines, so lines a and b log as a,
                // CRLF, b.
                if (sb.length() > 0) {
                    sb.delete(sb.length() - 2, sb.length());
                }

                log(sb.toString());

                reader.close();
            }
        }));
    }

    /**
     * Uploads postSource with prodKey through UrlConnectionPostThread and parses the JSON reply.
     * It must run before doGetLog and doGetApk because this handler is what sets logUrl and
     * apkUrl; a status other than 1 makes the server's msg the failure.
     */
    private void doPost() {
        UrlConnectionPostThread postThread = new UrlConnectionPostThread(serverUrl, postSource, prodKey, new HttpContentHandler() {
            @Override
            public void onHandleContent(InputStream is) throws Exception {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[BIG_BUFFER_SIZE];
                int count;
                while ((count = is.read(buf)) > 0) {
                    baos.write(buf, 0, count);
                }

                String rsp = new String(baos.toByteArray(), "UTF-8");

                if (verbose) {
                    log("response: " + rsp);
                }

                JSONObject json = new JSONObject(rsp);

                int status = json.getInt("status");
                if (status != 1) {
                    throw new BuildException(json.getString("msg"));
                }

                // getString throws if either key is missing, which fails this attempt like any
                // other error.
                logUrl = json.getString("signer_log");
                apkUrl = json.getString("signer_apk");

                if (verbose) {
                    log("signer_log: " + logUrl);
                    log("signer_apk: " + apkUrl);
                }
            }
        });
        doGet(postThread);
    }

    /**
     * Decides which file to upload and stores it in postSource. The APK is scanned for any entry
     * whose name starts with META-INF; a scan error is only logged and leaves the flag false, so
     * the original file is uploaded. Otherwise all entries except META-INF are copied into a
     * temporary APK.
     */
    private void ensureApkUnSigned() {
        ZipFile zipFile = null;
        boolean hasMetaInf = false;
        try {
            zipFile = new ZipFile(srcFile);
            Enumeration enumeration = zipFile.getEntries();
            while (enumeration.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();
                if (zipEntry.getName().startsWith("META-INF")) {
                    hasMetaInf = true;
                    break;
                }
            }
        } catch (Exception e) {
            log(e, Project.MSG_ERR);
        } finally {
            try {
                zipFile.close();
            } catch (Exception e) {
                // ignore
            }
        }

        if (!hasMetaInf) {
            // 源apk文件是重签过，未带META-INF目录的
            postSource = srcFile;
            return;
        }

        if (verbose) {
            log("removing sign...");
        }

        // The temporary name appends a number from 0 to 998 in the same directory, e.g. app.apk
        // with 42 gives app.apk42.temp.apk; any leftover file of that name is deleted first.
        File tmpFile = new File(srcFile.getParentFile(), srcFile.getName() + random.nextInt(999) + ".temp.apk");
        FileUtils.delete(tmpFile);

        Zip zip = new Zip();
        zip.setProject(getProject());
        zip.setTaskName(getTaskName());
        zip.setDestFile(tmpFile);
        // Reuses the source archive's encoding and keeps each entry's compression, so the copy
        // differs only by the excluded entries.
        zip.setEncoding(zipFile.getEncoding());
        zip.setKeepCompression(true);

        ZipFileSet zipFileSet = new ZipFileSet();
        zipFileSet.setSrc(srcFile);
        zipFileSet.setExcludes("META-INF/**/*");

        zip.addZipfileset(zipFileSet);
        zip.execute();

        // execute deletes this file after success or final failure, detecting it by postSource no
        // longer being srcFile.
        postSource = tmpFile;
    }

    @Override
    public void execute() throws BuildException {
        // Required attributes are checked before any file or network work; server, timeout,
        // retries and verbose have defaults.
        if (prodKey == null || destination == null || srcFile == null) {
            throw new BuildException("prodkey, dest, apk must be non-null!!!");
        }

        log("signing apk " + srcFile.getAbsolutePath() + " to " + destination.getAbsolutePath() + "...");

        ensureApkUnSigned();

        if (serverUrl == null) {
            serverUrl = "http://rs.ops.example:8001/repackservice/sign.action";
        }

        if (verbose) {
            log("server url: " + serverUrl);
        }

        // state records the last completed step and survives across attempts, so a retry resumes
        // at the failed step instead of uploading again: 0 post, 1 log, 2 download, 3 cleanup. The
        // cases have no break, so one attempt runs every remaining step in order.
        int state = 0;
        while (numberRetries >= 0) {
            final long st = System.currentTimeMillis();
            try {
                switch (state) {
                    case 0:
                        doPost();
                        if (verbose) {
                            log("post apk ok!");
                        }
                        ++state;
                    case 1:
                        if (verbose) {
                            doGetLog();
                        }
                        ++state;
                    case 2:
                        doGetApk();
                        if (verbose) {
                            log("get signed apk ok!");
                        }
                        ++state;
                    case 3:
                        // Reference comparison: postSource is the same object as srcFile only when
                        // no temporary copy was made.
                        if (postSource != srcFile) {
                            FileUtils.delete(postSource);
                        }
                        if (verbose) {
                            log("signing apk ok!");
                        }
                        ++state;
                        return;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Any step failure lands here; the stack trace is logged only in verbose mode, and
                // the loop then sleeps one second before the next attempt.
                if (verbose) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    e.printStackTrace(new PrintStream(baos));
                    log(new String(baos.toByteArray()));
                }

                log("retry...");
            } finally {
                if (verbose) {
                    log("cost time: " + (System.currentTimeMillis() - st) + " ms");
                }
            }

            try {
                Thread.sleep(1000);
            } catch (Exception exception) {
                // ignore
            }
            // With retries set to 0 there is exactly one attempt; a negative value skips the loop
            // and fails at once after cleanup.
            --numberRetries;
        }

        // Reached only when all attempts failed; the temporary copy is removed before failure is
        // reported.
        if (postSource != srcFile) {
            FileUtils.delete(postSource);
        }
        throw new BuildException("fail!!");
    }

    public void setApk(File apk) {
        srcFile = apk;
    }

    public void setDest(File dest) {
        destination = dest;
    }

    public void setProdKey(String prodKey) {
        this.prodKey = prodKey;
    }

    public void setRetries(int retries) {
        numberRetries = retries;
    }

    public void setServer(String s) {
        serverUrl = s;
    }

    /**
     * Value is in seconds; zero or negative values are rejected when the attribute is set.
     */
    public void setTimeout(long timeout) {
        if (timeout <= 0) {
            throw new BuildException("maxTime mast be positive!!");
        }
        this.maxTime = timeout;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * Callback that consumes a response body; it runs on the worker thread, and any exception it
     * throws is recorded as that thread's failure.
     */
    private interface HttpContentHandler {
        void onHandleContent(InputStream is) throws Exception;
    }

    /**
     * Worker for a single HTTP GET. run sets success on completion or stores the exception on
     * failure, and doGet reads both after join.
     */
    private class GetThread extends Thread {
        protected final String serverUrl;
        protected final HttpContentHandler contentHandler;
        protected boolean success;
        protected Exception exception;

        GetThread(String serverUrl, HttpContentHandler contentHandler) {
            this.serverUrl = serverUrl;
            this.contentHandler = contentHandler;
        }

        /**
         * Connect timeout is maxTime seconds and read timeout ten seconds more, e.g. 300 gives
         * 300000 and 310000 ms.
         */
        protected HttpClient createHttpClient() {
            final DefaultHttpClient client = new DefaultHttpClient();
            final int timeout = (int) maxTime * 1000;
            HttpConnectionParams.setConnectionTimeout(client.getParams(), timeout);
            HttpConnectionParams.setSoTimeout(client.getParams(), timeout + 10000);
            return client;
        }

        public Exception getException() {
            return exception;
        }

        public void run() {
            final HttpClient client = createHttpClient();

            InputStream is = null;
            try {
                final HttpResponse rsp = client.execute(new HttpGet(serverUrl));
                final HttpEntity entity = rsp.getEntity();
                // A non-200 response becomes an exception stored by the catch below, so the
                // handler never sees its body.
                if (rsp.getStatusLine().getStatusCode() != 200) {
                    throw new BuildException("error statusCode: " + rsp.getStatusLine().getStatusCode());
                }
                final Header encoding = entity.getContentEncoding();
                // A Content-Encoding containing gzip, in any letter case, is decoded before the
                // handler reads; otherwise the raw content is passed on.
                if (encoding != null && encoding.getValue().toLowerCase().indexOf("gzip") != -1) {
                    is = new GZIPInputStream(entity.getContent());
                }
                if (is == null) {
                    is = entity.getContent();
                }
                if (contentHandler != null) {
                    contentHandler.onHandleContent(is);
                }
                success = true;
            } catch (Exception e) {
                this.exception = e;
            } finally {
                // Closes whichever stream was opened, after the handler has finished with it.
                FileUtils.close(is);
            }
        }

        public boolean wasSuccessful() {
            return success;
        }
    }

    /**
     * Same flow as GetThread but sends a multipart POST through HttpClient with prodkey as a text
     * part and the file under upload, then handles the response the same way.
     */
    private class PostThread extends GetThread {
        private final File src;
        private final String prodKey;

        PostThread(String serverUrl, File src, String prodKey, HttpContentHandler contentHandler) {
            super(serverUrl, contentHandler);
            this.src = src;
            this.prodKey = prodKey;
        }

        public void run() {
            final HttpClient client = createHttpClient();

            InputStream is = null;
            try {
                final HttpPost post = new HttpPost(serverUrl);
                post.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
                HttpProtocolParams.setUserAgent(post.getParams(), "Java/1.6.0_45");
                post.addHeader("Cache-Control", "no-cache");
                post.addHeader("Pragma", "no-cache");
                post.addHeader("Accept", "text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2");

                MultipartEntity entity = new MultipartEntity();
                post.setEntity(entity);
                entity.addPart("prodkey", new StringBody(prodKey));
                entity.addPart("upload", new FileBody(src));

                final HttpResponse rsp = client.execute(post);
                final HttpEntity rspEntity = rsp.getEntity();

                if (verbose) {
                    log("response done!");
                }

                if (rsp.getStatusLine().getStatusCode() != 200) {
                    throw new BuildException("error statusCode: " + rsp.getStatusLine().getStatusCode());
                }
                final Header encoding = rspEntity.getContentEncoding();
                if (encoding != null && encoding.getValue().toLowerCase().indexOf("gzip") != -1) {
                    is = new GZIPInputStream(rspEntity.getContent());
                }
                if (is == null) {
                    is = rspEntity.getContent();
                }
                if (contentHandler != null) {
                    contentHandler.onHandleContent(is);
                }
                success = true;
            } catch (Exception e) {
                this.exception = e;
            } finally {
                FileUtils.close(is);
            }
        }
    }

    /**
     * POST variant built on HttpURLConnection through PostHttpConnectionHandler. The file is put
     * inside a nested map keyed by its name, because the handler writes map values as file parts.
     */
    private class UrlConnectionPostThread extends GetThread {
        private final File src;
        private final String prodKey;

        UrlConnectionPostThread(String serverUrl, File src, String prodKey, HttpContentHandler contentHandler) {
            super(serverUrl, contentHandler);
            this.src = src;
            this.prodKey = prodKey;
        }

        public void run() {
            InputStream is = null;
            try {
                PostHttpConnectionHandler phch = new PostHttpConnectionHandler();
                Map<String, Object> params = new HashMap<String, Object>();
                Map<String, File> fileParams = new HashMap<String, File>();
                params.put("prodkey", prodKey);
                fileParams.put(src.getName(), src);
                params.put("upload", fileParams);
                // The whole response arrives as a String and is wrapped back into a UTF-8 stream
                // so the same content handlers apply. A null result, returned for non-200 status,
                // makes the StringReader constructor throw, which is recorded as the failure.
                String response = phch.serverHttpURLConnect(serverUrl, params, (int) maxTime*1000);
                is = new ReaderInputStream(new StringReader(response), "UTF-8");

                if (contentHandler != null) {
                    contentHandler.onHandleContent(is);
                }
                success = true;
            } catch (Exception e) {
                this.exception = e;
            } finally {
                FileUtils.close(is);
            }
        }
    }
}
