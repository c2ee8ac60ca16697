/*
 * Robolectric tests for the feed ad view. Each test inflates the view from its layout and binds it
 * to a FeedAdImpl wrapping an APK ad that TestSupport serves locally. Tests adjust the ad's fields
 * in setUp or before calling show. show binds the ad, attaches the view to the activity and
 * registers the interaction button as the only click view. Both listeners append event names to
 * one shared list, so assertions on that list check which callbacks fired and in what order.
 * Network side effects are checked by counting the requests the local server received for a path,
 * using waitFor when they happen asynchronously.
 */
package com.tapsdk.tapad.feed;

import static com.tapsdk.tapad.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.TestSupport;
import com.tapsdk.tapad.internal.ad.FeedAdImpl;
import com.tapsdk.tapad.internal.ui.views.banner.FloatBottomLandscapeBannerView;
import com.tapsdk.tapad.internal.ui.views.banner.FloatBottomPortraitBannerView;
import com.tapsdk.tapad.model.entities.AdInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TapFeedAdViewTest {

    /**
     * JUnit makes a new instance for every test, so each test gets its own started activity and an
     * empty events list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> events = new ArrayList<>();
    private TestSupport server;
    private AdInfo ad;
    private TapFeedAdView view;

    @Before
    public void setUp() throws Exception {
        server = new TestSupport();
        // Gives the external cache directory 1000 free blocks, so downloads started by clicks are
        // not refused for lack of storage.
        ShadowStatFs.registerStats(activity.getExternalCacheDir(), 1000, 1000, 1000);
        ad = server.apkAd("/apk");
        ad.materialInfo.description = "Description";
        // Mode 1 takes the image path; the video test switches to mode 2 with a video URL.
        ad.materialInfo.imageMode = 1;
        ad.materialInfo.imageInfoList = Collections.singletonList(new AdInfo.ImageInfo());
        ad.materialInfo.imageInfoList.get(0).imageUrl = server.url("/img.png");
        // The app icon shares the material's ImageInfo, so both images load from /img.png.
        ad.appInfo.appIconImage = ad.materialInfo.imageInfoList.get(0);
        ad.appInfo.appVersion = "1.2";
        ad.appInfo.appDeveloper = "Dev Co";
        ad.appInfo.appDescUrl = "https://example.com/desc";
        ad.appInfo.tapScore = 4.5f;
        ad.viewMonitorUrls = Collections.singletonList(server.url("/view"));
        ad.clickMonitorUrls = Collections.singletonList(server.url("/click"));
        // Inflated with no parent, the view stays detached until show adds it to the activity's
        // content.
        view = (TapFeedAdView) LayoutInflater.from(activity).inflate(R.layout.tapad_view_feed, null, false);
    }

    @After
    public void tearDown() {
        server.close();
        // Resets Glide's process-wide state so image loads do not carry over into the next test.
        Glide.tearDown();
    }

    /**
     * Records render callbacks by name; the tests compare the resulting list exactly, so any extra
     * callback fails them.
     */
    private final TapFeedAd.ExpressRenderListener renderListener = new TapFeedAd.ExpressRenderListener() {
        public void onAdShow(View v) { events.add("show"); }
        public void onAdValidShow(View v) { events.add("validShow"); }
        public void onAdClicked(View v) { events.add("clicked"); }
        public void onAdClosed(View v) { events.add("closed"); }
    };
    /**
     * Only video start is recorded; completion and errors are ignored by these tests.
     */
    private final TapFeedAd.VideoAdListener videoListener = new TapFeedAd.VideoAdListener() {
        public void onVideoStart() { events.add("videoStart"); }
        public void onVideoComplete() { }
        public void onVideoError(int what, int extra) { }
    };

    /**
     * The "show" event is reported synchronously within this sequence, as the first test asserts
     * right after calling it.
     */
    private void show(FeedOption option) {
        view.bindAd(new FeedAdImpl(ad), option, renderListener, videoListener);
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        content.addView(view);
        view.bindClickViews(Collections.singletonList(view.getBtnInteraction()));
    }

    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void anImageAdShowsAndReportsItsExposure() throws Exception {
        show(new FeedOption.Builder().build());

        // "Game" comes from TestSupport's default ad, because setUp does not set an app name.
        assertEquals("Game", text(R.id.tapad_app_name));
        assertEquals("Description", text(R.id.tapad_description));
        assertEquals("版本 1.2", text(R.id.privacyVersionTextView));
        assertEquals("Dev Co", text(R.id.supplierTextView));
        assertEquals("4.5", text(R.id.tapad_score_text));
        // Only "show" has fired at this point: the valid-show callback and the /view monitor hit
        // arrive later and are awaited below.
        assertEquals(Collections.singletonList("show"), events);
        waitFor(() -> server.count("/view") == 1 && events.contains("validShow"));
        // Checked only after the wait, which gives the asynchronous load of /img.png time to
        // finish.
        assertTrue(view.getAdImageView().getDrawable() != null);
    }

    @Test
    public void theClickViewsDownloadAndThenOfferInstall() throws Exception {
        show(new FeedOption.Builder().build());
        view.getBtnInteraction().performClick();

        // Index 1, because index 0 is the "show" reported when the view was shown.
        assertEquals("clicked", events.get(1));
        assertEquals(View.VISIBLE, view.getProgressBar().getVisibility());
        // Progress is at least 10 right after the click; the banner test shows a raw progress of 4
        // drawn as 10.
        assertTrue(view.getProgressBar().getProgress() >= 10);
        // The button is visible again only once the download has ended, and the click monitor must
        // have been hit exactly once.
        waitFor(() -> view.getBtnInteraction().getVisibility() == View.VISIBLE && server.count("/click") == 1);
        assertEquals("安装", view.getBtnInteraction().getText().toString());
    }

    @Test
    public void theFloatingLayerShowsThePortraitBannerThatFollowsTheDownload() throws Exception {
        // The slow endpoint keeps the download running long enough for the banner to appear and
        // follow its progress.
        ad.appInfo.apkUrls.get(0).url = server.url("/slow-apk");
        ad.btnInteractionInfo.floatingLayerStyle = 1;
        // Without this flag the floating layer starts no download, as the landscape test checks
        // with its zero /apk count.
        ad.btnInteractionInfo.startDownloadInFloatingLayer = true;
        show(new FeedOption.Builder().build());
        view.getBtnInteraction().performClick();

        waitFor(() -> activity.getFragmentManager().findFragmentByTag("FloatingDialogFragment") != null);
        View banner = activity.getFragmentManager().findFragmentByTag("FloatingDialogFragment").getView();
        assertTrue(banner instanceof FloatBottomPortraitBannerView);
        ProgressBar progressBar = banner.findViewById(R.id.bottomSquareFloatDownloadProgressBar);
        // Rising past MIN_PROGRESS shows the banner is driven by the download the click started.
        waitFor(() -> progressBar.getProgress() > FloatBottomPortraitBannerView.MIN_PROGRESS);
        assertEquals(View.VISIBLE, banner.findViewById(R.id.bottomSquareFloatDownloadFrameLayout).getVisibility());
        TextView button = banner.findViewById(R.id.bottomSquareFloatInteractionTextView);
        waitFor(() -> button.getText().toString().equals("安装"));
        // A single request means the banner follows the feed view's download instead of starting a
        // second one.
        assertEquals(1, server.count("/slow-apk"));

        PackageInfo installed = new PackageInfo();
        installed.packageName = ad.appInfo.packageName;
        // The package is first registered with the shadow package manager, so the broadcast below
        // finds it installed and the label switches to "打开".
        shadowOf(activity.getPackageManager()).installPackage(installed);
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + installed.packageName)));
        waitFor(() -> button.getText().toString().equals("打开"));
    }

    @Test
    @Config(qualifiers = "land")
    public void theFloatingLayerShowsTheLandscapeBannerInLandscape() throws Exception {
        ad.btnInteractionInfo.floatingLayerStyle = 1;
        show(new FeedOption.Builder().build());
        view.getBtnInteraction().performClick();

        waitFor(() -> activity.getFragmentManager().findFragmentByTag("FloatingDialogFragment") != null);
        View banner = activity.getFragmentManager().findFragmentByTag("FloatingDialogFragment").getView();
        assertTrue(banner instanceof FloatBottomLandscapeBannerView);
        // Only the floating layer opens here; without startDownloadInFloatingLayer the server sees
        // no APK request.
        assertEquals(0, server.count("/apk"));
    }

    @Test
    public void theLinksTheWholeViewAndTheCloseIcon() {
        show(new FeedOption.Builder().build());

        view.findViewById(R.id.describeTextView).performClick();
        // The describe link opens appDescUrl and, per the final event list, reports no click.
        assertEquals(Uri.parse("https://example.com/desc"), shadowOf(activity).getNextStartedActivity().getData());

        view.performClick();
        // With no viewInteractionInfo, a click on the whole view starts nothing and reports no
        // click.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Set after binding, yet the next click uses it, so the view reads the ad's interaction
        // info at click time.
        ad.viewInteractionInfo = new AdInfo.InteractionInfo();
        ad.viewInteractionInfo.url = "https://example.com/landing";
        view.performClick();
        Intent landing = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.com/landing"), landing.getData());

        view.findViewById(R.id.tapad_close_icon).performClick();
        assertNull(view.getParent());
        // Exactly one "clicked", from the landing-page click; the describe link and the ignored
        // click added none.
        assertEquals(List.of("show", "clicked", "closed"), events);
    }

    @Test
    public void anAdWithoutButtonInteractionInfoShowsItsOpenButtonAndIgnoresItsClicks() {
        // With no button interaction info, the button shows the open label and its clicks report
        // nothing.
        ad.btnInteractionInfo = null;
        show(new FeedOption.Builder().build());
        view.getBtnInteraction().performClick();

        assertEquals("打开", view.getBtnInteraction().getText().toString());
        assertEquals(Collections.singletonList("show"), events);
    }

    @Test
    public void aLinkAdInAWrappedContextOpensItsLinksOnClicks() {
        // Interaction type 2 makes the button open its URL instead of downloading.
        ad.btnInteractionInfo.interactionType = 2;
        ad.btnInteractionInfo.url = "https://example.com/button";
        ad.viewInteractionInfo = new AdInfo.InteractionInfo();
        ad.viewInteractionInfo.url = "https://example.com/landing";
        // Inflated through a ContextWrapper, so the view's context is not the Activity itself; the
        // links still start through the activity, as the shadow checks below show.
        view = (TapFeedAdView) LayoutInflater.from(activity).cloneInContext(new ContextWrapper(activity))
                .inflate(R.layout.tapad_view_feed, null, false);
        show(new FeedOption.Builder().build());

        view.getBtnInteraction().performClick();
        assertEquals(Uri.parse("https://example.com/button"), shadowOf(activity).getNextStartedActivity().getData());
        view.performClick();
        assertEquals(Uri.parse("https://example.com/landing"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void aVideoAdPlaysByItselfPerItsAutoPlayPolicy() {
        ad.materialInfo.imageMode = 2;
        ad.materialInfo.videoUrl = server.url("/video.mp4");
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports an active mobile (non-Wi-Fi) connection, so the WIFI auto-play policy below
        // keeps the video from starting.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));

        show(new FeedOption.Builder().videoOption(new VideoOption.Builder().autoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI).build()).build());
        // The video view is shown even though playback has not started.
        assertEquals(View.VISIBLE, view.getAdVideoView().getVisibility());
        assertEquals(Collections.singletonList("show"), events);

        // Rebinding with default options starts the video on the same mobile network and does not
        // report "show" a second time.
        view.bindAd(new FeedAdImpl(ad), new FeedOption.Builder().build(), renderListener, videoListener);
        assertEquals(List.of("show", "videoStart"), events);
    }
}
