/* Starts the app on Robolectric and runs the calls given by the README's start command. */
package com.obteto.app;

import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.getcapacitor.JSObject;

import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The calls come as a JSON array of [method, args] pairs in a system property; with no
        // property nothing is started and only the usage line is printed.
        String calls = System.getProperty("calls", "");
        if (calls.isEmpty()) {
            System.out.println("Give the calls as -Dcalls='[[\"exists\",{\"name\":\"hello\"}],[\"stop\",{}]]'");
            return;
        }
        // setup() takes the activity through create, start and resume, so the bridge loads TtsFile
        // and its TextToSpeech becomes the shadow's last instance, picked up on the next line.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Registers a US English voice with the shadow so a call can name "en-us-x-local" as its
        // voice.
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-local", Locale.US, Voice.QUALITY_NORMAL,
                Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        // -Dinit=fail makes the engine report ERROR, so synthesize calls reject as not ready; any
        // other value, or none, reports SUCCESS.
        engine.getOnInitListener().onInit("fail".equals(System.getProperty("init")) ? TextToSpeech.ERROR : TextToSpeech.SUCCESS);
        // -Derror=<code> sets the result every later synthesis completes with, so a synthesize
        // rejects with "synthesis error" and that code; unset means SUCCESS.
        engine.simulateSynthesizeToFileResult(Integer.getInteger("error", TextToSpeech.SUCCESS));

        JSONArray sequence = new JSONArray(calls);
        for (int i = 0; i < sequence.length(); i++) {
            String method = sequence.getJSONArray(i).getString(0);
            JSObject args = new JSObject(sequence.getJSONArray(i).getJSONObject(1).toString());
            System.out.println("TtsFile." + method + "(" + args + ")");
            app.get().callPlugin("TtsFile", method, args, (data, error) -> System.out.println(
                    error != null ? "  rejected: " + error : "  resolved: " + (data == null ? "" : data)));
        }
        // Destroying the activity reaches the plugin's handleOnDestroy through the bridge; the
        // printed flag shows whether that shut the engine down.
        app.pause().stop().destroy();
        System.out.println("activity destroyed; speech engine shut down: " + engine.isShutdown());
    }
}
