/*
 * Wraps one shared TextToSpeech engine for the app and tracks whether local speech is usable. init
 * must run before speak: it creates the engine, whose asynchronous callback sets locale, pitch and
 * rate, marks SUCCESS and notifies the delegate. A synchronous check right after construction may
 * mark NOT_INSTALL when no engines are listed. shutdown clears the engine and resets the status,
 * and flyTTSChecked can rewrite the status later.
 */
package com.renrolio.library.util;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.Utils;

import java.util.List;
import java.util.Locale;

/**
 * Description: 本地语音封装
 */
public class TTSService {
    /**
     * Created eagerly when the class loads; get returns this same object, and the private
     * constructor prevents any other instance.
     */
    private static final TTSService INSTANCE = new TTSService();
    private TextToSpeech tts;
    /**
     * Starts as FAILURE, so hasLocalSpeech is false until the init callback reports success.
     */
    private Status mStatus = Status.FAILURE;
    /**
     * The delegate must be set before init so the success or failure callback reaches it.
     */
    private Delegate mDelegate;


    private TTSService() {
    }

    public boolean hasLocalSpeech() {
        return mStatus == Status.SUCCESS;
    }

    public void init() {
        tts = new TextToSpeech(Utils.getApp(), status -> {
            if (status == TextToSpeech.SUCCESS) {
                try {
                    Locale locale = Locale.getDefault();
                    if (locale != null) {
                        // Language errors are swallowed, so a failed locale never stops the status
                        // from becoming SUCCESS.
                        tts.setLanguage(locale);
                    }
                } catch (Throwable t) {
                }
                safeSetPitch(1.0F);
                safeSetSpeechRate(1.0F);

                mStatus = Status.SUCCESS;
                if (mDelegate != null) {
                    mDelegate.TTSInitSuccess();
                }

                try {
                    // Engine details are only logged, and failures here are ignored because status
                    // and delegate are already set.
                    LogUtils.i("TTS defaultEngine = " + tts.getDefaultEngine());
                    List<TextToSpeech.EngineInfo> engineInfos = tts.getEngines();
                    if (engineInfos != null) {
                        for (TextToSpeech.EngineInfo info : engineInfos) {
                            LogUtils.i(info);
                        }
                    }
                } catch (Throwable e) {
                }

            } else {
                mStatus = Status.FAILURE;
                if (mDelegate != null) {
                    mDelegate.TTSInitFailure();
                }
            }
        });

        // This check runs right after the constructor, so a NOT_INSTALL set here can later be
        // overwritten by the callback's SUCCESS or FAILURE.
        try {
            List<TextToSpeech.EngineInfo> engineInfos = tts.getEngines();
            if (engineInfos == null || engineInfos.isEmpty()) {
                mStatus = Status.NOT_INSTALL;
            }
        } catch (Throwable e) {
        }
    }

    private void safeSetPitch(float pitch) {
        try {
            if (tts != null) {
                tts.setPitch(pitch);
            }
        } catch (Throwable e) {
        }
    }

    private void safeSetSpeechRate(float rate) {
        try {
            if (tts != null) {
                tts.setSpeechRate(rate);
            }
        } catch (Throwable e) {
        }
    }

    public boolean flyTTSChecked() {
        if (tts == null) {
            return false;
        }

        try {
            String engine = tts.getDefaultEngine();

            // A missing or blank default engine name counts as not installed. Any exception marks
            // FAILURE and returns false.
            boolean ok = engine != null && engine.trim().length() > 0;

            mStatus = ok ? Status.SUCCESS : Status.NOT_INSTALL;

            return ok;
        } catch (Throwable e) {
            mStatus = Status.FAILURE;
        }

        return false;
    }

    /**
     * Unlike flyTTSChecked, this only reports whether any engine is listed and leaves the status
     * unchanged.
     */
    public boolean isFlyTTSInstall() {
        if (tts == null) {
            return false;
        }

        try {
            List<TextToSpeech.EngineInfo> engineInfos = tts.getEngines();

            return engineInfos != null && !engineInfos.isEmpty();
        } catch (Throwable e) {
        }

        return false;
    }

    public boolean isSpeaking() {
        return tts != null && tts.isSpeaking();
    }

    public void speak(final String text) {
        if (tts == null) {
            LogUtils.w("TTS not initialized. text=" + text);
            return;
        }

        if (text == null || text.length() == 0) {
            return;
        }

        LogUtils.d("tts speak: " + text);

        Bundle bundle = new Bundle();
        bundle.putString(TextToSpeech.Engine.KEY_PARAM_VOLUME, "1.0");
        // QUEUE_FLUSH drops anything still queued or speaking, so newer text interrupts older
        // text. The utterance id comes from the clock in milliseconds.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, bundle, "utt-" + System.currentTimeMillis());
    }

    public void stop() {

        try {
            if (tts != null) {
                tts.stop();
            }
        } catch (Throwable e) {
        }
    }

    public void shutdown() {
        try {
            // The field is cleared, so init must run again before speak can work.
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
        } catch (Throwable e) {
        }
        tts = null;
        // Resetting to FAILURE makes hasLocalSpeech false until init succeeds again.
        mStatus = Status.FAILURE;
    }

    public static TTSService get() {
        return INSTANCE;
    }

    public Status getStatus() {
        return mStatus;
    }

    /**
     * 设置回调
     *
     * @param delegate
     */
    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * 状态
     */
    public enum Status {
        FAILURE, NOT_INSTALL, SUCCESS
    }

    /**
     * 回调
     */
    public interface Delegate {
        void TTSInitSuccess();

        void TTSInitFailure();

        void TTSNotInstall();
    }
}
