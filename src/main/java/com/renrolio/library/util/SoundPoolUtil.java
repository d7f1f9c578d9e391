/*
 * Plays short sounds through one shared SoundPool and audio files through throwaway MediaPlayer
 * instances. getInstance builds the pool once and fixes the playback volume from the music stream
 * at that moment. playRinging loads a resource and plays it once the asynchronous load finishes.
 * release frees the pool and clears the singleton, so the next getInstance builds a fresh one.
 */
package com.renrolio.library.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.IOException;

public class SoundPoolUtil {
    private static SoundPoolUtil instance;
    private static Context context;
    private SoundPool soundPool;//定义SoundPool 对象
    private int ringingSoundId;
    private int disconnectSoundId;
    private int outgoingSoundId;
    private int ringingStreamId;
    private boolean playing = false;
    private boolean loaded = false;
    private float actualVolume;
    private float maxVolume;
    private float volume;
    private AudioManager audioManager;

    @SuppressLint("NewApi")
    private SoundPoolUtil(Context context) {

        //实例化AudioManager对象
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        //返回当前AudioManager对象的音量值
        actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        //返回当前AudioManager对象的最大音量值
        maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // This is the ratio of current to maximum music volume, so 6 of 15 gives 0.4. It is fixed
        // at construction, so later volume changes do not affect playRinging.
        volume = actualVolume / maxVolume;

        SoundPool.Builder builder = new SoundPool.Builder();
        //传入最多播放音频数量,
        builder.setMaxStreams(1);
        // With a limit of one stream, a new play takes the place of the sound already playing.
        soundPool = builder.build();
    }


    public static SoundPoolUtil getInstance(Context context1) {
        // The static context is replaced on every call even though the instance is created only
        // once, and playRinging loads resources through this latest context.
        context = context1;
        if (instance == null) {
            instance = new SoundPoolUtil(context1);
        }
        return instance;
    }

    /**
     * 加载铃声资源，加载完成后播放一次。
     *
     * @param resId
     */
    public void playRinging(int resId) {
        // load returns the sample id at once, but the sample can only be played after the
        // load-complete callback below.
        ringingSoundId = soundPool.load(context, resId, 1);
        // Each call registers a listener that replaces the previous one. It plays ringingSoundId,
        // the most recently loaded sample, with loop 0 so it sounds once.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                //leftvolume 左边的音量
                //rightvolume 右边的音量
                //priority 流的优先级
                //loop 返回为0则为不循环，-1永远循环，>1为循环次数
                //rate 播放速率
                ringingStreamId = soundPool.play(ringingSoundId, volume, volume, 1, 0, 1.0f);
            }
        });
    }

    public void release() {
        if (soundPool != null) {
            // Unloading comes before release. Afterwards soundPool is null, so a reference held
            // from before must not be used again and getInstance must be called for a new one.
            soundPool.unload(ringingSoundId);
            soundPool.unload(disconnectSoundId);
            soundPool.release();
            soundPool = null;
        }
        instance = null;
    }

    public static void playAudio(String path) {
        // Each call owns its own player, which releases itself on completion or error, so callers
        // keep no reference.
        MediaPlayer player = new MediaPlayer();

        try {
            player.setDataSource(path);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.prepareAsync();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                // 装载完毕回调
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mp.release();
                    // Returning true marks the error as handled, so the completion listener does
                    // not run and release is not called twice.
                    return true;
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            // setDataSource failed and no listener will ever fire, so the player is released here.
            player.release();
        }


    }
}
