/*
 * Plays a video named by the intent extra "video_url", with play/pause and scale toggles, a
 * percentage seek bar, time labels and top and bottom control bars. Once the player is prepared, a
 * Timer sends message 1 every second to the handler, and the handler, not the timer thread,
 * updates the label and seek bar. showOrHide toggles the control bars and runs on a tap on the
 * video, on message 2, or from hideRunnable five seconds after the bars appear. onDestroy cancels
 * the timer and clears the handler queue so no queued work reaches views of a finished activity.
 */
package com.mellador.teaching.material;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mellador.teaching.R;
import com.mellador.teaching.view.FullScreenVideoView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 视频播放
 * 
 */
public class VideoPlayActivity extends Activity implements View.OnClickListener {

    /**
     * Milliseconds the control bars stay visible before hideRunnable hides them, restarted
     * whenever they appear or a seek drag ends.
     */
    private static final int HIDE_TIME = 5000;
    
    private FullScreenVideoView videoView;
    private TextView playTimeLabel;
    private TextView durationTimeLabel;
    private ToggleButton playToggleBtn;
    private ToggleButton scaleToggleBtn;
    private SeekBar seekBar;
    private View topView;
    private View bottomView;
    private ImageView backImgView;
    /**
     * Resume position in milliseconds applied once the player is prepared; zero means playback
     * starts from the beginning.
     */
    private int playTime;
    private Timer timer;
    /**
     * Each time it is posted, it is first removed, so at most one delayed hide is pending.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            showOrHide();
        }
    };

    /**
     * Gates the show/hide toggle on finger lift and is set back to true after every ACTION_UP.
     */
    private boolean isClick = true;
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP :
                    if (isClick) {
                        showOrHide();
                    }
                    isClick = true;
                    break;

                default :
                    break;
            }
            // Returning true consumes the touch sequence, which is what lets ACTION_UP reach this
            // listener.
            return true;
        }
    };

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1 :
                    if (videoView.getCurrentPosition() > 0) {
                        playTimeLabel.setText(formatTime(videoView.getCurrentPosition()));
                        // Integer percentage of the duration: 30000 ms into a 120000 ms video
                        // gives 30000 * 100 / 120000 = 25.
                        int progress = videoView.getCurrentPosition() * 100 / videoView.getDuration();
                        seekBar.setProgress(progress);
                        // A position within the last 100 ms counts as finished, so the label and
                        // bar reset to the start.
                        if (videoView.getCurrentPosition() > videoView.getDuration() - 100) { // 播放结束
                            playTimeLabel.setText("00:00");
                            seekBar.setProgress(0);
                        }
                        // Buffered share is reported on the same 0 to 100 scale used for the
                        // progress above.
                        seekBar.setSecondaryProgress(videoView.getBufferPercentage());
                    } else {
                        playTimeLabel.setText("00:00");
                        seekBar.setProgress(0);
                    }
                    break;
                case 2 :
                    showOrHide();
                    break;
                
                default :
                    break;
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, so the handler's own setProgress calls do not move playback.
            if (fromUser) {
                // Converts the percentage back to milliseconds: 40 on a 120000 ms video seeks to
                // 48000.
                int time = videoView.getDuration() * progress / 100;
                videoView.seekTo(time);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // While the thumb is dragged, the pending auto-hide is cancelled so the bars stay up.
            handler.removeCallbacks(hideRunnable);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            handler.postDelayed(hideRunnable, HIDE_TIME);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);

        videoView = (FullScreenVideoView) findViewById(R.id.videoview);

        playTimeLabel = (TextView) findViewById(R.id.playtime_label);
        durationTimeLabel = (TextView) findViewById(R.id.playtotaltime_label);
        playToggleBtn = (ToggleButton) findViewById(R.id.play_togglebtn);
        scaleToggleBtn = (ToggleButton) findViewById(R.id.scale_togglebtn);
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        topView = findViewById(R.id.top_layout);
        bottomView = findViewById(R.id.bottom_layout);

        backImgView = (ImageView) findViewById(R.id.back_imgview);
        backImgView.setOnClickListener(this);

        playToggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Acts on the player's real state instead of isChecked, so the button can never
                // get out of step and start a playing video.
                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    videoView.start();
                }
            }
        });

        scaleToggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                
                // Checked fills the parent in fullscreen; unchecked sizes the video to 60% of
                // screen width and 80% of height, centred: a 1080x1920 screen gives 648x1536.
                if (isChecked) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    videoView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
                } else {
                    // 获取屏幕分辨率
                    WindowManager wm = getWindowManager();
                    DisplayMetrics dm = new DisplayMetrics();

                    wm.getDefaultDisplay().getMetrics(dm);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    // 拉伸视频，宽度60%，高度80%
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            Math.round(dm.widthPixels * 0.6f), Math.round(dm.heightPixels * 0.8f));
                    params.gravity = Gravity.CENTER;
                    videoView.setLayoutParams(params);
                }

            }
        });

        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

        playVideo();

    }

    /**
     * 播放视频
     */
    private void playVideo() {

        String videoUrl = getIntent().getStringExtra("video_url");
        
        if(videoUrl.startsWith("http://")){
        	videoView.setVideoURI(Uri.parse(videoUrl));
        }else{
            videoView.setVideoPath(videoUrl);
        }
        
        videoView.requestFocus();

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                videoView.start();
                // The seek runs after start, so playback begins and then jumps to the saved
                // position.
                if (playTime != 0) {
                    videoView.seekTo(playTime);
                }

                // Preparation shows the bars as they are and starts the five-second auto-hide
                // countdown.
                handler.removeCallbacks(hideRunnable);
                handler.postDelayed(hideRunnable, HIDE_TIME);

                durationTimeLabel.setText(formatTime(videoView.getDuration()));

                // A timer left over from an earlier preparation is cancelled so only one ticker
                // posts updates.
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    public void run() {
                        // The timer runs on its own thread, so it only posts a message and lets
                        // the handler change views.
                        handler.sendEmptyMessage(1);
                    }
                }, 0, 1000);
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The toggle's listener fires only if this changes the checked state, and it then
                // decides from isPlaying.
                playToggleBtn.setChecked(true);
                playTimeLabel.setText("00:00");
                seekBar.setProgress(0);
            }
        });

        videoView.setOnTouchListener(touchListener);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
        handler.removeMessages(0);
        // A null token removes every pending message and runnable, including hideRunnable and
        // queued progress ticks.
        handler.removeCallbacksAndMessages(null);
    }

    private void showOrHide() {

        // The top bar's visibility decides the direction for both bars, since they are always
        // shown and hidden together here.
        if (topView.getVisibility() == View.VISIBLE) {

            topView.clearAnimation();
            Animation topAnim = AnimationUtils.loadAnimation(this, R.anim.option_leave_from_top);
            topAnim.setAnimationListener(new AnimationImp() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    super.onAnimationEnd(animation);
                    // GONE is set only when the leave animation ends, so the bar stays visible
                    // while it slides out.
                    topView.setVisibility(View.GONE);
                }
            });
            topView.startAnimation(topAnim);

            bottomView.clearAnimation();
            Animation bottomAnim = AnimationUtils.loadAnimation(this, R.anim.option_leave_from_bottom);
            bottomAnim.setAnimationListener(new AnimationImp() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    super.onAnimationEnd(animation);
                    bottomView.setVisibility(View.GONE);
                }
            });
            bottomView.startAnimation(bottomAnim);

        } else {
            // Visibility is restored before the entry animation starts so the animation is drawn.
            topView.setVisibility(View.VISIBLE);
            topView.clearAnimation();
            Animation topAnim = AnimationUtils.loadAnimation(this, R.anim.option_entry_from_top);
            topView.startAnimation(topAnim);

            bottomView.setVisibility(View.VISIBLE);
            bottomView.clearAnimation();
            Animation bottomAnim = AnimationUtils.loadAnimation(this, R.anim.option_entry_from_bottom);
            bottomView.startAnimation(bottomAnim);

            // Auto-hide is scheduled only on the showing path; hiding needs no follow-up.
            handler.removeCallbacks(hideRunnable);
            handler.postDelayed(hideRunnable, HIDE_TIME);
        }
    }

    /**
     * Empty listener so the anonymous subclasses above override only onAnimationEnd.
     */
    private class AnimationImp implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {}
        @Override
        public void onAnimationRepeat(Animation animation) {}
        @Override
        public void onAnimationEnd(Animation animation) {}
    }

    @SuppressLint("SimpleDateFormat")
    private String formatTime(long length) {
        Date date = new Date(length);
        SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
        // 按时长格式化，不受本地时区偏移影响
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_imgview: // 返回按钮
            // The pending hide is dropped before finishing so it does not animate views of a
            // closing activity.
            handler.removeCallbacks(hideRunnable);
            this.finish();
            break;
        default:
            break;
        }
    }
    
}
