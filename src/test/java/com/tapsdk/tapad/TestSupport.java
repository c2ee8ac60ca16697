/*
 * Supports tests of APK downloading: it starts a local HttpServer on a free port, serves a fixed
 * 64 KB APK and builds AdInfo objects that point at it. A test creates one instance, aims the code
 * under test at it with url and apkAd, counts hits with count, and waits for main-thread results
 * with waitFor; close stops the server. The constructor also clears static caches so each
 * Robolectric test starts with its own cache folder.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tapsdk.tapad.internal.ApkDownloader;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ApkUrlInfo;
import com.tapsdk.tapad.model.entities.AppInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * A server on 127.0.0.1 that records every path asked for: /apk serves APK bytes (/slow-apk in ten
 * pieces over about 1.5 s), /fail answers 500, /img.png a PNG, anything else an empty 200.
 */
public class TestSupport implements AutoCloseable {

    /**
     * Filled with i * 31 cut to a byte, so the bytes vary and the md5 is the same on every run.
     */
    public final byte[] apk = new byte[64 * 1024];
    /**
     * Synchronized because the server's thread adds paths while the test thread reads them.
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;

    public TestSupport() throws IOException {
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) (i * 31);
        }
        // Port 0 lets the system pick a free port, and backlog 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        resetApkCacheDir();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        try (OutputStream out = exchange.getResponseBody()) {
            // Any path ending in apk, such as /apk or /slow-apk, gets the full bytes with their
            // length declared up front.
            if (path.endsWith("apk")) {
                exchange.sendResponseHeaders(200, apk.length);
                int pieces = path.startsWith("/slow") ? 10 : 1;
                for (int i = 0; i < pieces; i++) {
                    // Piece i covers i*len/pieces up to (i+1)*len/pieces; with 65536 bytes and ten
                    // pieces, piece 0 is bytes 0 to 6553 and piece 1 is 6553 to 13107, so the
                    // pieces tile the array exactly.
                    out.write(apk, i * apk.length / pieces, (i + 1) * apk.length / pieces - i * apk.length / pieces);
                    out.flush();
                    if (pieces > 1) {
                        // The pause after each piece gives tests a window to observe progress or
                        // to cancel mid-download.
                        Thread.sleep(150);
                    }
                }
            } else if (path.equals("/img.png")) {
                byte[] png = java.util.Base64.getDecoder().decode(PNG);
                exchange.sendResponseHeaders(200, png.length);
                out.write(png);
            } else {
                // A length of -1 means the response has no body at all.
                exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, -1);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away (a canceled download)
        }
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public int count(String path) {
        // Copies first because iterating a synchronized list needs its lock, and the ArrayList
        // constructor takes that lock through toArray.
        return Collections.frequency(new ArrayList<>(requests), path);
    }

    /**
     * An app ad whose APK is served at each of paths in turn, verified by size and md5.
     */
    public AdInfo apkAd(String... paths) throws Exception {
        AdInfo ad = new AdInfo();
        ad.appInfo = new AppInfo();
        ad.appInfo.packageName = "com.example.game";
        ad.appInfo.appName = "Game";
        ad.appInfo.apkSize = apk.length;
        // %032x pads with leading zeros so the hex is always 32 lowercase characters, the same
        // form Md5Util returns.
        ad.appInfo.apkMd5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
        ad.appInfo.apkUrls = new ArrayList<>();
        for (String path : paths) {
            ApkUrlInfo info = new ApkUrlInfo();
            info.url = url(path);
            // 3600 is below the absolute-time threshold in ApkUrlInfo, so it reads as a relative
            // expiry of one hour.
            info.expire = 3600;
            ad.appInfo.apkUrls.add(info);
        }
        ad.renderStyles = new AdInfo.RenderStyles();
        ad.materialInfo = new AdInfo.MaterialInfo();
        ad.btnInteractionInfo = new AdInfo.InteractionInfo();
        ad.btnInteractionInfo.interactionType = 1;
        return ad;
    }

    /**
     * Runs the main looper until condition holds, for at most ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            // Checked before each idle, so a condition that never holds fails with "timed out"
            // instead of hanging the test.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Idling runs main-looper work, such as UI callbacks, that Robolectric would otherwise
            // leave queued.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle drains work posted together with the event that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * ApkDownloader keeps its cache folder in a static field, and FileProvider its roots, but each
     * Robolectric test has its own external cache folder.
     */
    private static void resetApkCacheDir() {
        try {
            Field field = ApkDownloader.class.getDeclaredField("cacheDir");
            field.setAccessible(true);
            field.set(null, null);
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test at once rather than leaving stale state behind.
            throw new AssertionError(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGNQSDiAFTEMLQkAGplQAT43V5gAAAAASUVORK5CYII=";
}
