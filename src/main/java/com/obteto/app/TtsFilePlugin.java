/*
 * Turns text into WAV files in a "tts" folder of the app cache, using the Android TextToSpeech
 * engine. synthesize returns an existing non-empty file at once. Otherwise it writes to a
 * ".part.wav" temp file and records the call in the pending map under a random utterance id. The
 * engine listener, a 40-second timer or stop then settles the call. Each of these removes the
 * entry under the map lock before acting, so only one of them settles a given call. After each
 * finished file the cache is trimmed oldest-first.
 */
package com.obteto.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * On-device Android TTS that synthesizes speech to a cache WAV file
 * (TextToSpeech.synthesizeToFile).
 */
@CapacitorPlugin(name = "TtsFile")
public class TtsFilePlugin extends Plugin {

    /**
     * The limit is 150 MiB (157,286,400 bytes), summed by pruneCache over finished files only.
     */
    private static final long MAX_CACHE_BYTES = 150L * 1024L * 1024L;
    /**
     * An unsettled call is rejected this many milliseconds after synthesizeToFile starts.
     */
    private static final long SYNTH_TIMEOUT_MS = 40_000;

    private TextToSpeech tts;
    /**
     * Volatile so a value set by the init callback is seen by synthesize without a lock.
     */
    private volatile boolean ready = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps an utterance id to its waiting call; every access synchronizes on the map itself.
     */
    private final Map<String, Pending> pending = new HashMap<>();

    @Override
    public void load() {
        super.load();
        initTts();
    }

    /**
     * The null check makes this build one engine until handleOnDestroy clears tts. ready stays
     * false until the callback reports SUCCESS, so a synthesize right after load is rejected.
     */
    private synchronized void initTts() {
        if (tts != null) return;
        tts = new TextToSpeech(getContext(), status -> {
            ready = (status == TextToSpeech.SUCCESS);
            if (!ready || tts == null) return;
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String utteranceId) {}
                @Override public void onDone(String utteranceId) {
                    Pending p;
                    synchronized (pending) { p = pending.remove(utteranceId); }
                    if (p == null) return;
                    // Only a non-empty temp file is renamed to the final name, so exists and the
                    // cache check never see a half-written .wav.
                    if (p.tmp.exists() && p.tmp.length() > 0 && p.tmp.renameTo(p.dest)) {
                        JSObject ret = new JSObject();
                        ret.put("path", p.dest.getAbsolutePath());
                        ret.put("cached", false);
                        p.call.resolve(ret);
                        pruneCache();
                    } else {
                        p.tmp.delete();
                        p.call.reject("synthesized file missing");
                    }
                }
                @Override public void onError(String utteranceId) { fail(utteranceId, "synthesis error"); }
                @Override public void onError(String utteranceId, int errorCode) { fail(utteranceId, "synthesis error " + errorCode); }
                @Override public void onStop(String utteranceId, boolean interrupted) { fail(utteranceId, "cancelled"); }
            });
        });
    }

    /**
     * Serves onError and onStop; if the timer or stop already took the entry, nothing happens.
     */
    private void fail(String utteranceId, String message) {
        Pending p;
        synchronized (pending) { p = pending.remove(utteranceId); }
        if (p == null) return;
        p.tmp.delete();
        p.call.reject(message);
    }

    private File cacheDir() {
        File dir = new File(getContext().getCacheDir(), "tts");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * For example, "my voice/1" becomes "my_voice_1", and null or empty gives "tts"; "a b" and
     * "a.b" both map to "a_b".
     */
    private static String safeName(String name) {
        if (name == null || name.isEmpty()) return "tts";
        return name.replaceAll("[^A-Za-z0-9_-]", "_");
    }

    @PluginMethod
    public void exists(PluginCall call) {
        String name = safeName(call.getString("name", ""));
        File f = new File(cacheDir(), name + ".wav");
        // A zero-length file counts as absent, and the returned path is then an empty string.
        boolean ok = f.exists() && f.length() > 0;
        JSObject ret = new JSObject();
        ret.put("exists", ok);
        ret.put("path", ok ? f.getAbsolutePath() : "");
        call.resolve(ret);
    }

    @PluginMethod
    public void synthesize(PluginCall call) {
        String text = call.getString("text", "");
        if (text == null || text.trim().isEmpty()) {
            call.reject("text is empty");
            return;
        }
        String name = safeName(call.getString("name", "tts"));
        float rate = call.getDouble("rate", 1.0).floatValue();
        float pitch = call.getDouble("pitch", 1.0).floatValue();
        String voiceName = call.getString("voice", "");

        File dest = new File(cacheDir(), name + ".wav");
        // A cache hit resolves with cached true without touching the engine.
        if (dest.exists() && dest.length() > 0) {
            JSObject ret = new JSObject();
            ret.put("path", dest.getAbsolutePath());
            ret.put("cached", true);
            call.resolve(ret);
            return;
        }

        // After destroy this builds a fresh engine, which is not ready yet, so the call is
        // rejected below.
        initTts();
        if (tts == null || !ready) {
            call.reject("speech engine not ready");
            return;
        }

        try {
            // The voice must match by exact name; if none matches, the current voice stays. Any
            // exception here is ignored and synthesis goes on.
            if (voiceName != null && !voiceName.isEmpty()) {
                for (Voice v : tts.getVoices()) {
                    if (voiceName.equals(v.getName())) { tts.setVoice(v); break; }
                }
            } else {
                tts.setLanguage(Locale.US);
            }
        } catch (Exception ignored) {}

        // A random id keeps each call's map entry and temp file separate.
        String utteranceId = "ttsfile-" + UUID.randomUUID().toString();
        File tmp = new File(cacheDir(), utteranceId + ".part.wav");

        Bundle params = new Bundle();
        params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
        tts.setSpeechRate(rate);
        tts.setPitch(pitch);

        Pending p = new Pending();
        p.call = call;
        p.tmp = tmp;
        p.dest = dest;
        // Registered before synthesis starts, so a fast callback still finds the entry.
        synchronized (pending) { pending.put(utteranceId, p); }

        int rc = tts.synthesizeToFile(text.trim(), params, tmp, utteranceId);
        // If synthesis cannot start, the registration and temp file are undone before rejecting.
        if (rc != TextToSpeech.SUCCESS) {
            synchronized (pending) { pending.remove(utteranceId); }
            tmp.delete();
            call.reject("synthesize could not start");
            return;
        }

        // If the entry is already gone, the call was settled and the timer does nothing.
        handler.postDelayed(() -> {
            Pending stale;
            synchronized (pending) { stale = pending.remove(utteranceId); }
            if (stale != null) {
                stale.tmp.delete();
                stale.call.reject("synthesis timed out");
                if (tts != null) tts.stop();
            }
        }, SYNTH_TIMEOUT_MS);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        List<Pending> all = new ArrayList<>();
        // The calls are copied under the lock and rejected outside it.
        synchronized (pending) { all.addAll(pending.values()); pending.clear(); }
        for (Pending p : all) {
            p.tmp.delete();
            p.call.reject("cancelled");
        }
        // The stop call resolves even if stopping the engine throws.
        try { if (tts != null) tts.stop(); } catch (Exception ignored) {}
        call.resolve();
    }

    /**
     * Example: files of 30, 100 and 40 MB, oldest first, total 170 MB, which is over 150 MB.
     * Deleting the 30 MB file leaves 140 MB, so the loop stops. Temp files are neither counted nor
     * deleted, and a failed delete leaves the total unchanged.
     */
    private void pruneCache() {
        try {
            File[] files = cacheDir().listFiles();
            if (files == null) return;
            long total = 0;
            List<File> list = new ArrayList<>();
            for (File f : files) {
                if (f.getName().endsWith(".part.wav")) continue;
                total += f.length();
                list.add(f);
            }
            if (total <= MAX_CACHE_BYTES) return;
            Collections.sort(list, new Comparator<File>() {
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            for (File f : list) {
                if (total <= MAX_CACHE_BYTES) break;
                long sz = f.length();
                if (f.delete()) total -= sz;
            }
        } catch (Exception ignored) {}
    }

    @Override
    protected void handleOnDestroy() {
        // tts is cleared after shutdown so a later initTts builds a new engine.
        try { if (tts != null) tts.shutdown(); } catch (Exception ignored) {}
        tts = null;
        ready = false;
        super.handleOnDestroy();
    }

    /**
     * Holds a call with its temp and final files until it is settled.
     */
    private static class Pending {
        PluginCall call;
        File tmp;
        File dest;
    }
}
