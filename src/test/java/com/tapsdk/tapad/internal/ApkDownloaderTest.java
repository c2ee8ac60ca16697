/*
 * Tests ApkDownloader against a local TestSupport server. The tests cover the normal download,
 * verification by MD5 and size, falling through to the next URL, the storage check, removal of an
 * older cached APK, cancellation, and a second downloader joining a running download. Result
 * records what the listener heard, and its ended method is polled with waitFor. The failure codes
 * asserted are 0 when no URL is usable or the file fails verification, 2 when storage is short,
 * and 6 on cancel.
 */
package com.tapsdk.tapad.internal;

import static com.tapsdk.tapad.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.tapsdk.tapad.TestSupport;
import com.tapsdk.tapad.model.entities.AdInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApkDownloaderTest {

    /**
     * The application and its cache directory stay the same within a test, so files from an
     * earlier download in that test are still there for the next downloader.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private TestSupport server;

    @Before
    public void setUp() throws Exception {
        server = new TestSupport();
        // 1L << 30 is 1073741824 bytes; giveStorage turns that into 1073741824 / 1000 / 4096 = 262
        // free blocks.
        giveStorage(1L << 30);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void giveStorage(long bytes) {
        // Integer division rounds down, so a small byte count gives zero free and available
        // blocks.
        ShadowStatFs.registerStats(app.getExternalCacheDir(), 1000, (int) (bytes / 1000 / 4096), (int) (bytes / 1000 / 4096));
    }

    /**
     * What an ApkDownloadListener heard.
     */
    static class Result implements ApkDownloader.ApkDownloadListener {
        /**
         * Holds progress values in the order they were reported, so the last element is the final
         * progress.
         */
        final List<Integer> progress = new ArrayList<>();
        File file;
        Integer failure;

        @Override
        public void onSuccess(File apkFile) {
            file = apkFile;
        }

        @Override
        public void onProgress(int value) {
            progress.add(value);
        }

        @Override
        public void onInfo(int code, String info) {
        }

        @Override
        public void onFailure(int code, Exception exception) {
            failure = code;
        }

        /**
         * True once either a file or a failure code has arrived; used as the condition for
         * waitFor.
         */
        boolean ended() {
            return file != null || failure != null;
        }
    }

    /**
     * Sets the listener before startDownload, so callbacks from the very start of the download are
     * captured.
     */
    private Result start(ApkDownloader downloader) throws Exception {
        Result result = new Result();
        downloader.setListener(result);
        downloader.startDownload();
        return result;
    }

    @Test
    public void downloadsAVerifiedApkAndPostsANotification() throws Exception {
        Result result = start(new ApkDownloader(app, server.apkAd("/apk"), ApkDownloader.MODE_DEFAULT));
        waitFor(result::ended);

        assertNull(result.failure);
        assertArrayEquals(server.apk, Files.readAllBytes(result.file.toPath()));
        // The final progress report is exactly 100.
        assertEquals(100, (int) result.progress.get(result.progress.size() - 1));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The completion notification's title is the app name with a fixed suffix, and tapping it
        // carries the APK MIME type.
        assertEquals("Game 下载完成", shadowOf(notification).getContentTitle());
        assertEquals("application/vnd.android.package-archive", shadowOf(notification.contentIntent).getSavedIntent().getType());
    }

    @Test
    public void expiredAndFailingUrlsFallThroughToTheNext() throws Exception {
        AdInfo ad = server.apkAd("/expired", "/fail", "/apk");
        // This expire value counts as lapsed: /expired is never requested, /fail is tried once,
        // and /apk finally succeeds.
        ad.appInfo.apkUrls.get(0).expire = 946656001;
        Result result = start(new ApkDownloader(app, ad, ApkDownloader.MODE_DEFAULT));
        waitFor(result::ended);

        assertTrue(result.file.exists());
        assertEquals(0, server.count("/expired"));
        assertEquals(1, server.count("/fail"));
    }

    @Test
    public void aSizeOrMd5MismatchDeletesTheFileAndFails() throws Exception {
        AdInfo wrongMd5 = server.apkAd("/apk");
        wrongMd5.appInfo.apkMd5 = "0123456789abcdef0123456789abcdef";
        AdInfo wrongSize = server.apkAd("/apk");
        wrongSize.appInfo.apkSize = server.apk.length * 2L;
        for (AdInfo ad : new AdInfo[]{wrongMd5, wrongSize}) {
            Result result = start(new ApkDownloader(app, ad, ApkDownloader.MODE_DEFAULT));
            waitFor(result::ended);

            // Both mismatches fail with code 0 and leave no file at the APK's cache path.
            assertEquals(Integer.valueOf(0), result.failure);
            assertFalse(ApkDownloader.getApkFile(app, ad).exists());
        }
    }

    @Test
    public void failsWithoutAUsableUrlOrEnoughStorage() throws Exception {
        AdInfo expired = server.apkAd("/apk");
        expired.appInfo.apkUrls.get(0).expire = 946656001;
        // Read without waiting, so for a lone expired URL the failure is already reported inside
        // startDownload.
        assertEquals(Integer.valueOf(0), start(new ApkDownloader(app, expired, ApkDownloader.MODE_DEFAULT)).failure);

        Result cached = start(new ApkDownloader(app, server.apkAd("/apk"), ApkDownloader.MODE_DEFAULT));
        waitFor(cached::ended);
        // Storage shrinks only after one APK is cached; the next attempt then fails with code 2
        // without requesting /apk again, and the cached file is gone.
        giveStorage(server.apk.length / 2);
        Result result = start(new ApkDownloader(app, server.apkAd("/apk"), ApkDownloader.MODE_DEFAULT));
        waitFor(result::ended);
        assertEquals(Integer.valueOf(2), result.failure);
        assertEquals(1, server.count("/apk"));
        assertFalse(cached.file.exists());
    }

    @Test
    public void anOlderVersionsCachedApkIsDeletedWhenTheNewOneStarts() throws Exception {
        Result older = start(new ApkDownloader(app, server.apkAd("/apk"), ApkDownloader.MODE_DEFAULT));
        waitFor(older::ended);
        AdInfo newer = server.apkAd("/apk");
        // A different MD5 makes this ad count as a new version of the same app.
        newer.appInfo.apkMd5 = "0123456789abcdef0123456789abcdef";
        Result result = start(new ApkDownloader(app, newer, ApkDownloader.MODE_DEFAULT));

        // Checked before waiting, so the older file is removed when the new download starts, not
        // when it ends.
        assertFalse(older.file.exists());
        waitFor(result::ended);
    }

    @Test
    public void cancelFailsWithCode6() throws Exception {
        ApkDownloader downloader = new ApkDownloader(app, server.apkAd("/slow-apk"), ApkDownloader.MODE_DEFAULT);
        Result result = start(downloader);
        // Waits for the first progress report so cancel interrupts a download that is actually
        // running.
        waitFor(() -> !result.progress.isEmpty());

        downloader.cancel();
        waitFor(result::ended);
        assertEquals(Integer.valueOf(6), result.failure);
    }

    @Test
    public void aSecondDownloaderJoinsTheRunningDownload() throws Exception {
        Result first = start(new ApkDownloader(app, server.apkAd("/slow-apk"), ApkDownloader.MODE_DEFAULT));
        waitFor(() -> !first.progress.isEmpty());

        // Started on the same ad while the first download is running; it gets the same file,
        // reaches 100, and causes no second request.
        Result second = start(new ApkDownloader(app, server.apkAd("/slow-apk"), ApkDownloader.MODE_DEFAULT));
        waitFor(() -> first.ended() && second.ended());
        assertEquals(first.file, second.file);
        assertEquals(100, (int) second.progress.get(second.progress.size() - 1));
        assertEquals(1, server.count("/slow-apk"));
    }
}
