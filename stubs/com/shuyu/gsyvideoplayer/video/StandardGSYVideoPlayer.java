package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.R;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.utils.CommonUtil;

/**
 * Plain stand-in for GSYVideoPlayer's player view (a whole video player is not rebuilt here): it
 * decodes nothing, keeps the player's state (source, playing or paused, position) and reports the
 * user's clicks on the start button and the seek bar to its callback. Subclasses give the layout;
 * the views it looks for there are start (an ImageView), progress, current, total, title and thumb.
 */
public class StandardGSYVideoPlayer extends FrameLayout {
    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PAUSE = 5;

    private GSYSampleCallBack callBack;
    private String url;
    private String title;
    private int state = CURRENT_STATE_NORMAL;
    private long positionMs;
    private long playingSince;
    private long durationMs;
    private boolean looping;
    private final SeekBar seekBar;

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, getLayoutId(), this);
        seekBar = findViewById(R.id.progress);
        View start = findViewById(R.id.start);
        if (start != null) {
            start.setOnClickListener(v -> clickStart());
        }
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                    seekTo(bar.getProgress());
                    if (callBack != null) {
                        callBack.onClickSeekbar(url, title);
                    }
                }
            });
        }
    }

    /** The player's layout; subclasses give their own. */
    public int getLayoutId() {
        // Gives 0, unlike GSYVideoPlayer, whose StandardGSYVideoPlayer gives its standard layout,
        // so here every subclass must give one.
        return 0;
    }

    /**
     * cacheWithPlay is ignored here, while GSYVideoPlayer uses it to cache the media as it plays.
     * The duration is read at once, and is 0 when it cannot be read, whereas the library learns it
     * from the prepared player.
     */
    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        this.url = url;
        this.title = title;
        state = CURRENT_STATE_NORMAL;
        positionMs = 0;
        durationMs = readDuration(url);
        setText(R.id.title, title);
        updateViews();
        return true;
    }

    public void startPlayLogic() {
        positionMs = 0;
        setState(CURRENT_STATE_PLAYING);
    }

    public void onVideoPause() {
        if (state == CURRENT_STATE_PLAYING) {
            positionMs = getCurrentPositionWhenPlaying();
            setState(CURRENT_STATE_PAUSE);
        }
    }

    public void onVideoResume() {
        if (state == CURRENT_STATE_PAUSE) {
            setState(CURRENT_STATE_PLAYING);
        }
    }

    public void release() {
        positionMs = 0;
        setState(CURRENT_STATE_NORMAL);
    }

    public void seekTo(long position) {
        positionMs = durationMs > 0 ? Math.min(position, durationMs) : position;
        playingSince = SystemClock.uptimeMillis();
        updateViews();
    }

    public boolean isInPlayingState() {
        return state == CURRENT_STATE_PLAYING;
    }

    /**
     * Worked out from uptime since playingSince and capped at a known duration, where
     * GSYVideoPlayer asks its media player. For example, 10 000 ms kept plus 2 500 ms of playing,
     * with a duration of 12 000, gives 12 000.
     */
    public long getCurrentPositionWhenPlaying() {
        long position = positionMs;
        if (state == CURRENT_STATE_PLAYING) {
            position += SystemClock.uptimeMillis() - playingSince;
        }
        return durationMs > 0 ? Math.min(position, durationMs) : position;
    }

    public void setVideoAllCallBack(GSYSampleCallBack callBack) {
        this.callBack = callBack;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public boolean isLooping() {
        return looping;
    }

    /** The stand-in has no touch gestures to turn on or off. */
    public void setIsTouchWiget(boolean touchWidget) {
    }

    public View getThumbImageView() {
        ViewGroup thumb = findViewById(R.id.thumb);
        return thumb == null || thumb.getChildCount() == 0 ? null : thumb.getChildAt(0);
    }

    public void setThumbImageView(View view) {
        ViewGroup thumb = findViewById(R.id.thumb);
        if (thumb != null) {
            thumb.removeAllViews();
            thumb.addView(view);
        }
    }

    private void clickStart() {
        if (callBack == null) {
            callBack = new GSYSampleCallBack();
        }
        if (state == CURRENT_STATE_PLAYING) {
            onVideoPause();
            callBack.onClickStop(url, title);
        } else if (state == CURRENT_STATE_PAUSE) {
            onVideoResume();
            callBack.onClickResume(url, title);
        } else {
            callBack.onClickStartIcon(url, title);
            startPlayLogic();
        }
    }

    private void setState(int newState) {
        state = newState;
        playingSince = SystemClock.uptimeMillis();
        updateViews();
    }

    private void updateViews() {
        if (seekBar != null) {
            seekBar.setMax(durationMs > 0 ? (int) durationMs : Integer.MAX_VALUE);
            seekBar.setProgress((int) getCurrentPositionWhenPlaying());
        }
        setText(R.id.current, CommonUtil.stringForTime(getCurrentPositionWhenPlaying()));
        setText(R.id.total, CommonUtil.stringForTime(durationMs));
        ImageView start = findViewById(R.id.start);
        if (start != null) {
            start.setImageResource(state == CURRENT_STATE_PLAYING ? R.drawable.ic_music_pause : R.drawable.ic_music_play);
        }
    }

    private void setText(int id, String text) {
        TextView view = findViewById(id);
        if (view != null) {
            view.setText(text);
        }
    }

    private static long readDuration(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
