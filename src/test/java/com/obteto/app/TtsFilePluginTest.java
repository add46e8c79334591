/*
 * Checks the TtsFile plugin end to end: each test builds MainActivity with Robolectric, which
 * loads the plugin and its TextToSpeech, then drives that engine's shadow by hand and calls plugin
 * methods by name through the bridge. The engine stays silent until a test reports init through
 * the captured OnInitListener. A synthesis completes only once a result has been set with
 * simulateSynthesizeToFileResult; without one the call stays pending, which is how the stop and
 * timeout tests hold a call open. Outcomes are gathered into lists, so an empty list means still
 * pending, and the main looper is advanced by hand to fire timers.
 */
package com.obteto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** Runs MainActivity with TtsFile through the bridge; Robolectric's TextToSpeech shadow is the engine. */
@RunWith(RobolectricTestRunner.class)
public class TtsFilePluginTest {
    private ActivityController<MainActivity> app;
    private File dir;

    @Before
    public void launch() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        // The folder the plugin writes finished files into; tests compare absolute paths built
        // from it with the paths the plugin resolves.
        dir = new File(app.get().getCacheDir(), "tts");
    }

    /**
     * The most recently created TextToSpeech is taken to be the plugin's current engine, so after
     * a rebuild this returns the new one, not the first.
     */
    private ShadowTextToSpeech engine() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    /** The engine reports init SUCCESS and completes each synthesis with the given result. */
    private void engineReady(int synthesisResult) {
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The result holds for every later synthesis until changed; tests that need a call to stay
        // pending report init directly and skip this step.
        engine().simulateSynthesizeToFileResult(synthesisResult);
    }

    /** Each outcome: the resolved data (null when resolved empty) or the rejection message. */
    private List<Object> call(String method, String json) throws Exception {
        List<Object> outcomes = new ArrayList<>();
        // The stub bridge invokes the method on this thread, so an immediate resolve or reject is
        // already in the list on return, while later ones such as a cancel or timeout are appended
        // to the same list afterwards.
        app.get().callPlugin("TtsFile", method, new JSObject(json),
                (data, error) -> outcomes.add(error != null ? error : data));
        return outcomes;
    }

    private JSObject resolved(List<Object> outcomes) {
        // Exactly one outcome is required; a rejection is a String, so the cast would fail rather
        // than pass silently.
        assertEquals(1, outcomes.size());
        return (JSObject) outcomes.get(0);
    }

    private File tmp() {
        // The file the engine was last told to write, which is the plugin's temporary file rather
        // than the final name; tests check that it is gone after success, cancel, error and
        // timeout.
        return engine().getLastSynthesizeToFile();
    }

    private void idle(long seconds) {
        // Moves the main looper's clock forward and runs every task that falls due, so the
        // 40-second timeout is reached without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void startLoadsTtsFileWithAnEngine() {
        assertSame(app.get(), engine().getContext());
    }

    @Test
    public void existsAfterSynthesizeOnly() throws Exception {
        engineReady(TextToSpeech.SUCCESS);
        JSObject missing = resolved(call("exists", "{\"name\":\"greeting\"}"));
        assertFalse(missing.getBoolean("exists"));
        // A missing file still resolves, with exists false and an empty path, rather than
        // rejecting.
        assertEquals("", missing.getString("path"));

        call("synthesize", "{\"name\":\"greeting\",\"text\":\"Hello\"}");
        JSObject found = resolved(call("exists", "{\"name\":\"greeting\"}"));
        assertTrue(found.getBoolean("exists"));
        assertEquals(new File(dir, "greeting.wav").getAbsolutePath(), found.getString("path"));
    }

    @Test
    public void synthesizeWritesSafeNamedWavThenServesItFromCache() throws Exception {
        engineReady(TextToSpeech.SUCCESS);
        // The name "my voice/1" becomes "my_voice_1.wav", with the space and the slash each turned
        // into an underscore, and " Hello " reaches the engine trimmed to "Hello".
        List<Object> first = call("synthesize", "{\"name\":\"my voice/1\",\"text\":\" Hello \"}");
        File wav = new File(dir, "my_voice_1.wav");
        assertEquals(wav.getAbsolutePath(), resolved(first).getString("path"));
        assertFalse(resolved(first).getBoolean("cached"));
        assertTrue(wav.length() > 0);
        assertEquals("Hello", engine().getLastSynthesizeToFileText());
        assertFalse(tmp().exists());

        // Same name, different text: the plugin returns the existing file marked cached, and the
        // engine's last text stays "Hello", so nothing was synthesized again.
        JSObject again = resolved(call("synthesize", "{\"name\":\"my voice/1\",\"text\":\"Other\"}"));
        assertTrue(again.getBoolean("cached"));
        assertEquals(wav.getAbsolutePath(), again.getString("path"));
        assertEquals("Hello", engine().getLastSynthesizeToFileText());
    }

    @Test
    public void stopCancelsPendingSynthesis() throws Exception {
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        List<Object> pending = call("synthesize", "{\"name\":\"slow\",\"text\":\"Hello\"}");
        // No synthesis result was simulated, so the call stays unsettled with its temporary file
        // on disk.
        assertTrue(pending.isEmpty());
        assertTrue(tmp().exists());

        // stop itself resolves empty (null), and only then does the held synthesize receive
        // "cancelled" and lose its temporary file.
        assertEquals(Arrays.asList((Object) null), call("stop", "{}"));
        assertEquals(List.of("cancelled"), pending);
        assertFalse(tmp().exists());
    }

    @Test
    public void finishedFilesOverTheLimitArePrunedOldestFirst() throws Exception {
        engineReady(TextToSpeech.SUCCESS);
        dir.mkdirs();
        // The finished .wav files total 60 + 60 + 40 = 160 MiB; only a.wav (mtime 1000) should go,
        // while d.part.wav, the largest at 100 MiB and the oldest with mtime 0, is left alone
        // because it is not a finished file.
        File oldest = sparse("a.wav", 60, 1000);
        File older = sparse("b.wav", 60, 2000);
        File old = sparse("c.wav", 40, 3000);
        File part = sparse("d.part.wav", 100, 0);

        call("synthesize", "{\"name\":\"new\",\"text\":\"Hello\"}");
        assertFalse(oldest.exists());
        for (File kept : List.of(older, old, part, new File(dir, "new.wav"))) {
            assertTrue(kept.getName(), kept.exists());
        }
    }

    private File sparse(String name, long mib, long modified) throws Exception {
        File f = new File(dir, name);
        // mib << 20 turns MiB into bytes, e.g. 60 << 20 = 62,914,560, and setLength gives the file
        // that size without writing its contents.
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) { raf.setLength(mib << 20); }
        // Times are milliseconds since the epoch, so these tiny values make all four files older
        // than the one the synthesize call will write.
        f.setLastModified(modified);
        return f;
    }

    @Test
    public void destroyShutsTheEngineDownAndNextSynthesizeBuildsANewOne() throws Exception {
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        engineReady(TextToSpeech.SUCCESS);
        // Destroying the activity reaches the plugin's handleOnDestroy through the bridge's
        // onDestroy.
        app.pause().stop().destroy();
        assertTrue(shadowOf(first).isShutdown());

        // The call after destroy builds a fresh engine but still rejects, since that engine has
        // not yet reported init.
        assertEquals(List.of("speech engine not ready"),
                call("synthesize", "{\"text\":\"Hello\"}"));
        assertNotSame(first, ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void blankTextIsRejected() throws Exception {
        engineReady(TextToSpeech.SUCCESS);
        // Whitespace-only text is trimmed to nothing and rejected before the engine is used.
        assertEquals(List.of("text is empty"), call("synthesize", "{\"text\":\"  \"}"));
    }

    @Test
    public void synthesizeIsRejectedUntilTheEngineReportsSuccess() throws Exception {
        String hello = "{\"text\":\"Hello\"}";
        assertEquals(List.of("speech engine not ready"), call("synthesize", hello));
        // An init ERROR leaves the engine as unusable as no init at all, with the same message.
        engine().getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals(List.of("speech engine not ready"), call("synthesize", hello));
    }

    @Test
    public void synthesizeSetsVoiceElseUsEnglishAndRateAndPitch() throws Exception {
        engineReady(TextToSpeech.SUCCESS);
        Voice british = new Voice("en-gb-x-local", Locale.UK, Voice.QUALITY_NORMAL,
                Voice.LATENCY_NORMAL, false, Set.of());
        ShadowTextToSpeech.addVoice(british);
        call("synthesize", "{\"name\":\"uk\",\"text\":\"Hello\",\"voice\":\"en-gb-x-local\"}");
        assertEquals(british, engine().getCurrentVoice());
        // When a voice is named, no language is set, so the shadow's language stays null.
        assertEquals(null, engine().getCurrentLanguage());

        // With no voice given, US English is set; rate 1.5 and pitch 2 are stored by TextToSpeech
        // as ints scaled by 100, read here from its private mParams Bundle.
        call("synthesize", "{\"name\":\"us\",\"text\":\"Hello\",\"rate\":1.5,\"pitch\":2}");
        assertEquals(Locale.US, engine().getCurrentLanguage());
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        assertEquals(150, params.getInt("rate"));
        assertEquals(200, params.getInt("pitch"));
    }

    @Test
    public void engineErrorRejectsWithItsCodeAndDeletesTheTempFile() throws Exception {
        engineReady(TextToSpeech.ERROR_SYNTHESIS);
        // The rejection message is "synthesis error " followed by the engine's numeric code.
        assertEquals(List.of("synthesis error " + TextToSpeech.ERROR_SYNTHESIS),
                call("synthesize", "{\"name\":\"bad\",\"text\":\"Hello\"}"));
        assertFalse(tmp().exists());
    }

    @Test
    public void timerRejectsAnUnsettledCallOnlyOnce() throws Exception {
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        List<Object> pending = call("synthesize", "{\"name\":\"slow\",\"text\":\"Hello\"}");
        // At 39 seconds the call is still pending; one more second reaches 40 and the timer
        // rejects it.
        idle(39);
        assertTrue(pending.isEmpty());
        idle(1);
        assertEquals(List.of("synthesis timed out"), pending);
        assertFalse(tmp().exists());

        // A call settled at once must not be rejected again when its timer runs: after 40 more
        // seconds there is still only one outcome.
        engine().simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        List<Object> done = call("synthesize", "{\"name\":\"fast\",\"text\":\"Hello\"}");
        idle(40);
        assertEquals(1, done.size());
    }
}
