/*
 * Plays short UI sounds through lazily created players kept in static fields, so each player is
 * built on first use and reused after that.
 */
package com.mitabex.skydrone.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.media.ToneGenerator;

public class SoundUtils {

    private static ToneGenerator sToneGenerator;
    private static MediaActionSound sActionSound;

    /**
     * 微调提示音：a distinct tone when special (the trim bar's ends and centre).
     */
    public static void didiSound(boolean special, Context context) {
        if (sToneGenerator == null) {
            sToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
        }
        // Both tones last 80 ms on the music stream, at volume 80 on ToneGenerator's 0 to 100
        // scale.
        sToneGenerator.startTone(special ? ToneGenerator.TONE_PROP_BEEP2 : ToneGenerator.TONE_PROP_BEEP, 80);
    }

    /**
     * 拍照快门声
     */
    public static void shootSound(Context context) {
        if (sActionSound == null) {
            sActionSound = new MediaActionSound();
        }
        sActionSound.play(MediaActionSound.SHUTTER_CLICK);
    }
}
