/*
 * Plays one audio source at a time through a single MediaPlayer that is prepared asynchronously
 * and started from onPrepared. The fields currentUrl and prepared decide whether playUrl resumes
 * the existing player or builds a new one. release resets both whenever playback completes, fails
 * or is abandoned.
 */
package com.mellador.teaching.material;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * 音频播放：playUrl 播放网络地址或本地文件，pause 暂停；
 * 再次播放同一暂停中的音频时从暂停处继续，播放结束后释放播放器。
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener
{
    private static final String TAG = "AudioPlayer";

    private MediaPlayer mediaPlayer;
    private String currentUrl;
    private boolean prepared;

    public void playUrl(String url)
    {
        // Resumes only when the same url has finished preparing; a repeat call while preparation
        // is still running falls through and starts preparation again from scratch.
        if (mediaPlayer != null && prepared && url.equals(currentUrl))
        {
            if (!mediaPlayer.isPlaying())
            {
                mediaPlayer.start();
            }
            return;
        }
        // Drops any previous player so two sources never play at once.
        release();
        try
        {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            currentUrl = url;
            mediaPlayer.setDataSource(url);
            // Returns at once; playback begins in onPrepared.
            mediaPlayer.prepareAsync();
        } catch (Exception e)
        {
            Log.e(TAG, "无法播放 " + url, e);
            release();
        }
    }

    public void pause()
    {
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying())
        {
            mediaPlayer.pause();
        } else if (mediaPlayer != null && !prepared)
        {
            // 尚未准备好就暂停，则放弃这次播放
            release();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        prepared = true;
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        release();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        Log.e(TAG, "播放出错 what=" + what + " extra=" + extra);
        release();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void release()
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        currentUrl = null;
    }
}
