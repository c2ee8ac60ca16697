/*
 * Plays a feed ad's video in a FrameLayout, with a VideoView filling it and a volume toggle in the
 * bottom-end corner. bindFeedAd loads the ad's video URL and starts at once when the auto-play
 * policy allows; otherwise a tap on the layout starts it. Start, completion and error are
 * forwarded to the optional VideoAdListener. The muted flag is kept apart from the MediaPlayer,
 * which exists only after preparation, so applyVolume runs again when the player arrives.
 * setVideoOption must come before bindFeedAd, because the policy is read at bind time.
 */
package com.tapsdk.tapad.feed;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.internal.ad.FeedAdImpl;
import com.tapsdk.tapad.internal.utils.DeviceUtils;

/**
 * 信息流视频：按 VideoOption 的自动播放策略播放，未自动播放时点击开始；右下角音量按钮切换静音
 */
public class ExpressAdVideoView extends FrameLayout {

    private final VideoView videoView;
    private final ImageView volumeImageView;
    private TapFeedAd.VideoAdListener videoAdListener;
    private VideoOption videoOption;
    private MediaPlayer mediaPlayer;
    /**
     * Starts false, so a new view plays with sound until the toggle is tapped.
     */
    private boolean muted;

    public ExpressAdVideoView(Context context) {
        this(context, null);
    }

    public ExpressAdVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        volumeImageView = new ImageView(context);
        // 32 dp in pixels; on a density-2.0 screen the button is 64 px square.
        int size = (int) (32 * getResources().getDisplayMetrics().density);
        addView(volumeImageView, new LayoutParams(size, size, Gravity.END | Gravity.BOTTOM));
        volumeImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                muted = !muted;
                applyVolume();
            }
        });
        // Only sets the initial icon, because mediaPlayer is still null here.
        applyVolume();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The MediaPlayer is known only once prepared; keeping it lets later toggles
                // change volume, and applyVolume also applies a mute chosen before preparation.
                mediaPlayer = mp;
                applyVolume();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (videoAdListener != null) {
                    videoAdListener.onVideoComplete();
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (videoAdListener != null) {
                    videoAdListener.onVideoError(what, extra);
                }
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own and does not go on to the completion callback.
                return true;
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts only a paused or not-yet-started video; taps during playback do nothing.
                if (!videoView.isPlaying()) {
                    start();
                }
            }
        });
    }

    public void setVideoAdListener(TapFeedAd.VideoAdListener videoAdListener) {
        this.videoAdListener = videoAdListener;
    }

    public void setVideoOption(VideoOption videoOption) {
        this.videoOption = videoOption;
    }

    /**
     * 设置视频地址，ALWAYS 或 WIFI 且当前是 Wi-Fi 时自动播放
     */
    public void bindFeedAd(FeedAdImpl feedAd) {
        videoView.setVideoURI(Uri.parse(feedAd.getAdInfo().materialInfo.videoUrl));
        // Without a VideoOption the video is treated as ALWAYS and plays on bind.
        VideoOption.AutoPlayPolicy policy = videoOption != null ? videoOption.autoPlayPolicy : VideoOption.AutoPlayPolicy.ALWAYS;
        // Any other policy, or WIFI while not on Wi-Fi, leaves the video waiting for a tap.
        if (policy == VideoOption.AutoPlayPolicy.ALWAYS || (policy == VideoOption.AutoPlayPolicy.WIFI && DeviceUtils.isWifiConnected(getContext()))) {
            start();
        }
    }

    public void setVolumeImageViewVisible(int visible) {
        volumeImageView.setVisibility(visible);
    }

    private void start() {
        videoView.start();
        // onVideoStart fires on every start call, including each tap that resumes a paused video.
        if (videoAdListener != null) {
            videoAdListener.onVideoStart();
        }
    }

    private void applyVolume() {
        volumeImageView.setImageResource(muted ? android.R.drawable.ic_lock_silent_mode : android.R.drawable.ic_lock_silent_mode_off);
        if (mediaPlayer != null) {
            // Volume is only full or zero on both channels, with no levels in between.
            float volume = muted ? 0f : 1f;
            mediaPlayer.setVolume(volume, volume);
        }
    }
}
