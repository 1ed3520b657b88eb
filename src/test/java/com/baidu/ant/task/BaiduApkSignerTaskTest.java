/*
 * Tests the Ant signing task against a SignServer started once per class with key "test". It
 * covers signing, removal of an old signature, argument checks, retries when the server refuses,
 * and logging of a long multibyte server message. task builds a configured task whose project
 * logger copies every message into logged. apk writes a zip holding the given entry names, and
 * verifiedEntries checks the signed output with JarFile verification.
 */
package com.baidu.ant.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stub.SignServer;

public class BaiduApkSignerTaskTest {
    private static SignServer server;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit builds a new instance for each test, so each test starts with an empty list.
     */
    private final List<String> logged = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass public static void startServer() throws Exception {
        server = new SignServer(0, "test");
    }

    @AfterClass public static void stopServer() {
        server.stop();
    }

    /**
     * No retries and a 10 s timeout by default; tests change them as needed.
     */
    private BaiduApkSignerTask task(File apk, File dest, String prodKey) {
        Project project = new Project();
        project.init();
        project.addBuildListener(new DefaultLogger() {
            @Override public void messageLogged(BuildEvent event) {
                logged.add(event.getMessage());
            }
        });
        BaiduApkSignerTask task = new BaiduApkSignerTask();
        task.setProject(project);
        task.setApk(apk);
        task.setDest(dest);
        task.setProdKey(prodKey);
        task.setServer(server.url());
        task.setRetries(0);
        task.setTimeout(10);
        return task;
    }

    /**
     * Each entry holds "content of " plus its name, followed by two CRLF pairs.
     */
    private File apk(String... names) throws Exception {
        File f = tmp.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(("content of " + name + "\r\n\r\n").getBytes("UTF-8"));
            }
        }
        return f;
    }

    /** Reads every entry (which checks its digest) and returns the names; each file outside META-INF is signed. */
    private static List<String> verifiedEntries(File signed) throws Exception {
        List<String> names = new ArrayList<>();
        // Verification is on, but digests are only checked, and code signers only set, once an
        // entry's stream has been read to its end.
        try (JarFile jar = new JarFile(signed, true)) {
            for (JarEntry e : Collections.list(jar.entries())) {
                try (InputStream in = jar.getInputStream(e)) {
                    while (in.read(new byte[4096]) >= 0) { }
                }
                names.add(e.getName());
                if (!e.isDirectory() && !e.getName().startsWith("META-INF/")) {
                    assertNotNull(e.getName(), e.getCodeSigners());
                    X509Certificate cert = (X509Certificate) e.getCodeSigners()[0].getSignerCertPath()
                            .getCertificates().get(0);
                    // The first certificate's subject holds "SignServer", so the server's key made
                    // the signature.
                    assertTrue(cert.getSubjectX500Principal().getName().contains("SignServer"));
                }
            }
        }
        return names;
    }

    @Test public void signsApkAndStripsAnOldSignatureFirst() throws Exception {
        File dest = new File(tmp.getRoot(), "plain-signed.apk");
        task(apk("AndroidManifest.xml", "classes.dex"), dest, "test").execute();
        assertTrue(verifiedEntries(dest).containsAll(Arrays.asList("AndroidManifest.xml", "classes.dex")));

        // The input already has old META-INF signature files. The output must not contain them,
        // the verbose log must say "jar signed", and no .temp.apk file may remain in the folder.
        File resigned = new File(tmp.getRoot(), "resigned.apk");
        BaiduApkSignerTask task = task(apk("AndroidManifest.xml", "classes.dex", "META-INF/MANIFEST.MF",
                "META-INF/OLD.SF", "META-INF/OLD.RSA"), resigned, "test");
        task.setVerbose(true);
        task.execute();
        List<String> names = verifiedEntries(resigned);
        assertFalse(names.toString(), names.contains("META-INF/OLD.SF") || names.contains("META-INF/OLD.RSA"));
        assertTrue(logged.toString(), logged.stream().anyMatch(m -> m.contains("jar signed")));
        String[] left = tmp.getRoot().list((d, n) -> n.endsWith(".temp.apk"));
        assertEquals(0, left.length);
    }

    @Test public void refusesMissingArgumentsAndZeroTimeout() throws Exception {
        File apk = apk("classes.dex");
        File dest = new File(tmp.getRoot(), "out.apk");
        // A missing apk, dest or prodKey each make execute throw BuildException; setTimeout(0)
        // throws at once; dest is never created.
        assertThrows(BuildException.class, () -> task(null, dest, "test").execute());
        assertThrows(BuildException.class, () -> task(apk, null, "test").execute());
        assertThrows(BuildException.class, () -> task(apk, dest, null).execute());
        assertThrows(BuildException.class, () -> task(apk, dest, "test").setTimeout(0));
        assertFalse(dest.exists());
    }

    @Test public void failsAfterRetriesWhenServerRefusesProdkey() throws Exception {
        File dest = new File(tmp.getRoot(), "out.apk");
        BaiduApkSignerTask task = task(apk("classes.dex"), dest, "unknown");
        // With one retry, an unknown prodkey logs "retry..." exactly twice and ends in
        // BuildException "fail!!" with no output file.
        task.setRetries(1);
        BuildException e = assertThrows(BuildException.class, task::execute);
        assertEquals("fail!!", e.getMessage());
        assertEquals(2, logged.stream().filter("retry..."::equals).count());
        assertFalse(dest.exists());
    }

    @Test public void serverMessageKeepsMultibyteCharactersAcrossReads() throws Exception {
        StringBuilder prodKey = new StringBuilder();
        // Repeats the four-character string up to 10000 characters, so the server's message
        // echoing it spans several reads. The logged response line must match whole, so no
        // character split between reads is damaged.
        while (prodKey.length() < 10000) {
            prodKey.append("签名服务");
        }
        BaiduApkSignerTask task = task(apk("classes.dex"), new File(tmp.getRoot(), "out.apk"), prodKey.toString());
        task.setVerbose(true);
        assertThrows(BuildException.class, task::execute);
        String response = "response: {\"status\":0,\"msg\":\"unknown prodkey: " + prodKey + "\"}";
        assertTrue(logged.contains(response));
    }
}
