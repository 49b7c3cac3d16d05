/*
 * Turns a speeding event into driver feedback. speeding picks vibration, speech or both from a
 * mode string; vibrate plays a short waveform, and say speaks through a TextToSpeech engine that
 * is built on first use. The engine and its ready flag are shared state: say creates the engine,
 * only its init callback sets the flag, and shutdown clears both.
 */
package com.selsalix.drivescope;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Avisos de exceso de velocidad por vibración, voz o ambos.
 */
final class Alerts {

    /**
     * Application context, so a long-lived instance holds no reference to the caller's activity.
     */
    private final Context appContext;
    private TextToSpeech tts;
    private boolean ttsReady;

    Alerts(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Any mode other than "vib", "voz" or "ambos" does nothing. "ambos" vibrates first and then
     * speaks.
     */
    void speeding(String mode, double mph, double limit) {
        if (mode == null || mode.equals("off")) return;
        if (mode.equals("vib") || mode.equals("ambos")) vibrate();
        if (mode.equals("voz") || mode.equals("ambos")) say(Fmt.speech(mph, limit));
    }

    /** Dos pulsos de vibración. */
    void vibrate() {
        try {
            Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            // Android waveform timings in ms: wait 0, vibrate 260, pause 160, vibrate 260. Repeat
            // index -1 plays the pattern once.
            long[] pattern = {0, 260, 160, 260};
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
        } catch (Exception ignored) {
            // Los fallos de vibración se ignoran.
        }
    }

    /** TTS perezoso: se crea en el primer uso y dice el primer texto al quedar listo. */
    void say(String text) {
        // The first call only starts the engine and returns; its text is spoken from the init
        // callback. Calls made after that but before ttsReady is set are dropped.
        if (tts == null) {
            tts = new TextToSpeech(appContext, status -> {
                if (status != TextToSpeech.SUCCESS) return;
                // Tries Spanish for the US first and falls back to generic Spanish when voice data
                // is missing or unsupported.
                int r = tts.setLanguage(new Locale("es", "US"));
                if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                    tts.setLanguage(new Locale("es"));
                }
                tts.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
                ttsReady = true;
                // QUEUE_FLUSH cuts off any alert still playing, so the newest figures are the ones
                // heard.
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "alerta");
            });
            return;
        }
        if (ttsReady) tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "alerta");
    }

    /**
     * After shutdown, the next say builds a fresh engine and waits for its callback again.
     */
    void shutdown() {
        if (tts != null) {
            tts.shutdown();
            tts = null;
            ttsReady = false;
        }
    }
}
