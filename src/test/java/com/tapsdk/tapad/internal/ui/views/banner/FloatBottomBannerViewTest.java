/*
 * Tests the landscape and portrait floating bottom banners. The landscape banner is driven through
 * render and the portrait one through bindAd, each with a DownloadPresenter. The presenter helper
 * routes every download callback to the view's redraw method, so the view tracks real download
 * state. Other tests subclass DownloadPresenter to fix its state and progress, which drives the
 * button's text and progress bar without a real download. Click and event monitor hits are checked
 * by request counts on the local server.
 */
package com.tapsdk.tapad.internal.ui.views.banner;

import static com.tapsdk.tapad.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TestSupport;
import com.tapsdk.tapad.internal.ApkDownloader;
import com.tapsdk.tapad.internal.DownloadPresenter;
import com.tapsdk.tapad.internal.DownloadPresenter.DownloadState;
import com.tapsdk.tapad.internal.tracker.TapADTrackerObject;
import com.tapsdk.tapad.model.entities.AdInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatBottomBannerViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private TestSupport server;
    private AdInfo ad;

    @Before
    public void setUp() throws Exception {
        server = new TestSupport();
        // Gives the external cache directory 1000 free blocks so button-started downloads are not
        // refused for lack of storage.
        ShadowStatFs.registerStats(activity.getExternalCacheDir(), 1000, 1000, 1000);
        ad = server.apkAd("/apk");
        ad.materialInfo.title = "Title";
        ad.materialInfo.description = "Description";
        ad.appInfo.appIconImage = new AdInfo.ImageInfo();
        ad.appInfo.appIconImage.imageUrl = server.url("/img.png");
        // Displayed as "4.5" by both banners, so the score is shown with one decimal place.
        ad.appInfo.tapScore = 4.46f;
        ad.appInfo.appVersion = "1.2";
        ad.appInfo.appDeveloper = "Dev Co";
        // A privacy policy URL is set but appDescUrl is not, so the landscape banner shows the
        // privacy link and hides the describe link.
        ad.appInfo.appPrivacyPolicy = server.url("/privacy");
        ad.clickMonitorUrls = Collections.singletonList(server.url("/click"));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * A presenter whose every callback redraws the view, as FloatingDialog's host does.
     */
    private static DownloadPresenter presenter(Activity activity, Runnable redraw) {
        return new DownloadPresenter(activity, callback(redraw));
    }

    private static DownloadPresenter.DownloadCallback callback(Runnable redraw) {
        return new DownloadPresenter.DownloadCallback() {
            public void onInstallSuccess() { redraw.run(); }
            public void onProgress(int percentage) { redraw.run(); }
            public void onInstallFail() { redraw.run(); }
            public void onStateChanged() { redraw.run(); }
            public void onDownloadComplete() { redraw.run(); }
            public void onDownloadError() { redraw.run(); }
        };
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void landscapeRendersTheAdAndItsButtonDownloads() throws Exception {
        FloatBottomLandscapeBannerView view = new FloatBottomLandscapeBannerView(activity);
        activity.setContentView(view);
        DownloadPresenter presenter = presenter(activity, view::updateInteractionLayout);
        view.render(activity, ad, presenter);

        assertEquals("Title", text(view, R.id.rightSquareBannerTitleTextView));
        assertEquals("Description", text(view, R.id.rightSquareBannerDescriptionTextView));
        assertEquals("4.5", text(view, R.id.rightSquareBannerRealScoreTextView));
        assertEquals("版本 1.2", text(view, R.id.privacyVersionTextView));
        assertEquals("Dev Co", text(view, R.id.supplierTextView));
        assertEquals(View.GONE, view.findViewById(R.id.describeTextView).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.privacyTextView).getVisibility());

        view.findViewById(R.id.rightSquareBannerInteractionTextView).performClick();
        // The state is STARTED immediately after the click, before any asynchronous work
        // completes.
        assertEquals(DownloadState.STARTED, presenter.getDownloadState());
        waitFor(() -> presenter.getDownloadState() == DownloadState.COMPLETED && server.count("/click") == 1);
        assertEquals("安装", text(view, R.id.rightSquareBannerInteractionTextView));
    }

    @Test
    public void portraitRendersTheAdAndItsButtonTracksAndDownloads() throws Exception {
        // A tracker with an event URL keyed 0; the portrait button reports through this instead of
        // the click monitor URLs.
        ad.tapADTrackerObject = new TapADTrackerObject();
        ad.tapADTrackerObject.eventUrls = new HashMap<>();
        ad.tapADTrackerObject.eventUrls.put(0, Collections.singletonList(server.url("/event0")));
        FloatBottomPortraitBannerView view = new FloatBottomPortraitBannerView(activity);
        activity.setContentView(view);
        DownloadPresenter presenter = presenter(activity, view::updateButtonState);
        view.bindAd(activity, ad, presenter);

        assertEquals("Title", text(view, R.id.bottomSquareFloatTitleTextView));
        assertEquals("4.5", text(view, R.id.bottomSquareFloatRealScoreTextView));
        assertEquals("版本 1.2", text(view, R.id.privacyVersionTextView));

        view.findViewById(R.id.bottomSquareFloatInteractionTextView).performClick();
        waitFor(() -> presenter.getDownloadState() == DownloadState.COMPLETED && server.count("/event0") == 1);
        // The click monitor URLs set in setUp are not hit by the portrait button.
        assertEquals(0, server.count("/click"));
        assertEquals("安装", text(view, R.id.bottomSquareFloatInteractionTextView));
    }

    @Test
    public void theButtonShowsTheDownloadState() {
        DownloadState[] state = {DownloadState.DEFAULT};
        // State comes from the array so each step below can change it; progress is fixed at 4 and
        // the callback is null.
        DownloadPresenter presenter = new DownloadPresenter(activity, null) {
            @Override
            public DownloadState getDownloadState() {
                return state[0];
            }

            @Override
            public int getProgress() {
                return 4;
            }
        };
        FloatBottomPortraitBannerView view = new FloatBottomPortraitBannerView(activity);
        ad.appInfo.appSize = "25.3MB";
        view.bindAd(activity, ad, presenter);
        // A size such as "25.3MB" is added to the download label, while "big" below leaves the
        // plain label.
        assertEquals("下载 (25.3MB)", text(view, R.id.bottomSquareFloatInteractionTextView));

        ad.appInfo.appSize = "big";
        view.updateButtonState();
        assertEquals("下载", text(view, R.id.bottomSquareFloatInteractionTextView));

        state[0] = DownloadState.STARTED;
        view.updateButtonState();
        assertEquals(View.VISIBLE, view.findViewById(R.id.bottomSquareFloatDownloadFrameLayout).getVisibility());
        // A raw progress of 4 is drawn as 10, so the bar never shows less than 10 once a download
        // has started.
        assertEquals(10, ((ProgressBar) view.findViewById(R.id.bottomSquareFloatDownloadProgressBar)).getProgress());

        state[0] = DownloadState.COMPLETED;
        view.updateButtonState();
        assertEquals("安装", text(view, R.id.bottomSquareFloatInteractionTextView));

        PackageInfo installed = new PackageInfo();
        installed.packageName = ad.appInfo.packageName;
        shadowOf(activity.getPackageManager()).installPackage(installed);
        // With the package installed, the label changes to "打开" even though the state is still
        // COMPLETED.
        view.updateButtonState();
        assertEquals("打开", text(view, R.id.bottomSquareFloatInteractionTextView));

        // For a link ad (type 2), the button shows the ad's own btnName whatever the download
        // state.
        ad.btnInteractionInfo.interactionType = 2;
        ad.btnName = "查看";
        view.updateButtonState();
        assertEquals("查看", text(view, R.id.bottomSquareFloatInteractionTextView));
    }

    @Test
    public void theAdAreaActsOnlyWithViewInteractionInfo() throws Exception {
        ad.tapADTrackerObject = new TapADTrackerObject();
        ad.tapADTrackerObject.eventUrls = new HashMap<>();
        // Event key 3 is reported when a click on the ad area opens a page.
        ad.tapADTrackerObject.eventUrls.put(3, Collections.singletonList(server.url("/event3")));
        FloatBottomLandscapeBannerView view = new FloatBottomLandscapeBannerView(activity);
        view.render(activity, ad, presenter(activity, view::updateInteractionLayout));
        View adArea = view.findViewById(R.id.rightSquareBannerAdsRelativeLayout);

        adArea.performClick();
        // With no viewInteractionInfo, a click on the ad area starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ad.viewInteractionInfo = new AdInfo.InteractionInfo();
        ad.viewInteractionInfo.url = "https://example.com/landing";
        adArea.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.com/landing"), opened.getData());
        waitFor(() -> server.count("/event3") == 1);
    }

    @Test
    public void theProgressFrameStopsARunningDownload() throws Exception {
        // The slow endpoint keeps the download running so the progress frame can be clicked while
        // it is still going.
        ad.appInfo.apkUrls.get(0).url = server.url("/slow-apk");
        FloatBottomLandscapeBannerView view = new FloatBottomLandscapeBannerView(activity);
        DownloadPresenter presenter = presenter(activity, view::updateInteractionLayout);
        view.render(activity, ad, presenter);
        view.findViewById(R.id.rightSquareBannerInteractionTextView).performClick();
        waitFor(() -> presenter.getProgress() > 0);

        // Clicking the progress frame stops the download; the state becomes ERROR and the button
        // goes back to the download label.
        view.findViewById(R.id.rightSquareBannerInteractionFrameLayout).performClick();
        waitFor(() -> presenter.getDownloadState() == DownloadState.ERROR);
        assertEquals("下载", text(view, R.id.rightSquareBannerInteractionTextView));
    }

    @Test
    public void aDownloadedApkStartsTheInstallerAndHearsTheInstall() throws Exception {
        List<String> installed = new ArrayList<>();
        // The state is fixed at COMPLETED and every callback records "callback", so install
        // notifications can be counted.
        DownloadPresenter presenter = new DownloadPresenter(activity, callback(() -> installed.add("callback"))) {
            @Override
            public DownloadState getDownloadState() {
                return DownloadState.COMPLETED;
            }
        };
        // An empty file at the APK's cache path is enough for the click to start the installer.
        File apk = ApkDownloader.getApkFile(activity, ad);
        apk.getParentFile().mkdirs();
        apk.createNewFile();
        FloatBottomPortraitBannerView view = new FloatBottomPortraitBannerView(activity);
        view.bindAd(activity, ad, presenter);

        view.findViewById(R.id.bottomSquareFloatInteractionTextView).performClick();
        // The installer is started through the application, so its shadow is checked rather than
        // the activity's.
        Intent installer = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // Nothing is heard just for starting the installer; the callback fires only after the
        // package-added broadcast.
        assertEquals(0, installed.size());

        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + ad.appInfo.packageName)));
        waitFor(() -> installed.size() == 1);
    }
}
