/*
 * These Robolectric tests drive MainActivity through its launch splash, its French text-to-speech
 * start-up, and the JavaScript bridge that the bundled start page calls as AndroidLearner. Each
 * test builds a fresh activity with launch(), then uses the Robolectric text-to-speech and web
 * view shadows as the host side: it answers engine initialisation, sets the warm-up synthesis
 * result and finishes page loading by hand. Visible text is found by walking the view tree under
 * the content root. The test order within a method matters, since helpers always act on the latest
 * engine instance and the current activity.
 */
package com.solsano.explorateurs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String START_URL = "file:///android_asset/index.html";
    private static final String RECOVERY = "\nTu peux réessayer ou continuer l’aventure.";

    /**
     * Reassigned by every launch(), so helpers always act on the most recently built activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    // ---- Jobs ----

    @Test
    public void launchShowsSplashOverStartPage() throws Exception {
        // The launcher intent must resolve to MainActivity, proving the manifest makes it the
        // entry point.
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();

        assertEquals("Petits Explorateurs", activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
        assertEquals(34, activity.getApplicationInfo().targetSdkVersion);
        assertEquals(START_URL, shadowOf(webView()).getLastLoadedUrl());
        // These four texts together form the splash shown on top of the web view before the voice
        // is ready.
        for (String text : Arrays.asList("🚀", "Petits Explorateurs", "Prêts pour l’aventure ?", "Nous préparons la voix française…")) {
            assertTrue(text, shown(text));
        }
        // No recovery button may appear before any failure or timeout has happened.
        assertFalse(shown("Réessayer"));
        // The start page asset must exist and hold at least one byte.
        try (InputStream page = activity.getAssets().open("index.html")) {
            assertTrue(page.read() > 0);
        }
    }

    @Test
    public void voiceBecomesReadyThenSplashClosesWithPage() {
        launch();
        TextToSpeech tts = frenchEngine(TextToSpeech.SUCCESS);
        answerInit(tts, TextToSpeech.SUCCESS);

        File warmup = new File(activity.getCacheDir(), "voice_warmup.wav");
        // After a successful init the engine is switched to France French and a short phrase is
        // synthesised to a cache file as a warm-up.
        assertEquals(Locale.FRANCE, shadowOf(tts).getCurrentLanguage());
        assertEquals("Bonjour !", shadowOf(tts).getLastSynthesizeToFileText());
        assertEquals(warmup, shadowOf(tts).getLastSynthesizeToFile());
        // Whatever the warm-up produced, no file is left behind in the cache once it has
        // succeeded.
        assertFalse(warmup.exists());
        // A ready voice alone does not close the splash; the page must also report that it has
        // finished loading.
        assertTrue("splash waits for the page", shown("Petits Explorateurs"));

        finishPage();
        assertFalse(shown("Petits Explorateurs"));
    }

    @Test
    public void timeoutOffersRecoveryAndVoiceStillComesAfterContinuing() {
        launch();
        finishPage();
        TextToSpeech tts = frenchEngine(TextToSpeech.SUCCESS);
        // With the page loaded but no init answer, ten seconds of idle main looper time triggers
        // the start-up timeout message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertProblem("La voix prend plus de temps que prévu à démarrer.");

        click("Continuer sans attendre →");
        assertFalse(shown("Petits Explorateurs"));
        // Speech asked for after leaving the splash early is held and played once the late init
        // succeeds.
        bridge("speak", "Chat", 1f);
        answerInit(tts, TextToSpeech.SUCCESS);
        assertEquals("Chat", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void speakKeepsLatestUntilReadyThenSpeaksAtOnce() {
        launch();
        TextToSpeech tts = frenchEngine(TextToSpeech.SUCCESS);
        bridge("speak", "Chat", 1f);
        bridge("speak", "Chien", 1f);
        // Before init nothing reaches the engine; each new request replaces the held one, so only
        // "Chien" is spoken afterwards.
        assertNull(shadowOf(tts).getLastSpokenText());

        answerInit(tts, TextToSpeech.SUCCESS);
        assertEquals(Collections.singletonList("Chien"), shadowOf(tts).getSpokenTextList());

        bridge("speak", "Lapin", 1f);
        assertEquals("Lapin", shadowOf(tts).getLastSpokenText());
        // Once ready, each request flushes the engine queue instead of being appended.
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(tts).getQueueMode());
        bridge("stopSpeech");
        assertTrue(shadowOf(tts).isStopped());
    }

    @Test
    public void progressIsKeptAcrossRestart() {
        launch();
        // With nothing saved, loadState returns an empty string rather than null.
        assertEquals("", bridge("loadState"));
        bridge("saveState", "{\"found\":[\"Chat\"]}");
        // A null save is ignored, so the earlier JSON survives into the next activity.
        bridge("saveState", (Object) null);
        controller.pause().stop().destroy();

        launch();
        assertEquals("{\"found\":[\"Chat\"]}", bridge("loadState"));
    }

    @Test
    public void backKeyGoesToPageOnlyAfterSplash() {
        launch();
        TextToSpeech tts = frenchEngine(TextToSpeech.SUCCESS);
        answerInit(tts, TextToSpeech.SUCCESS);
        finishPage();
        // After the splash has closed, back is handed to the page's own handler and the activity
        // stays open.
        pressBack();
        assertFalse(activity.isFinishing());
        assertEquals("window.kidAppBack && window.kidAppBack()", shadowOf(webView()).getLastEvaluatedJavascript());

        launch();
        // On a fresh launch the splash is still showing, so back finishes the activity instead.
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherLinksAreCancelled() {
        launch();
        WebView view = webView();
        // Every URL except the exact start page is cancelled, including other files from the same
        // asset folder.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request("https://example.org/")));
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request("file:///android_asset/other.html")));
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(START_URL)));
    }

    @Test
    public void destroyShutsDownAndIgnoresLateAnswers() {
        launch();
        WebView view = webView();
        TextToSpeech tts = frenchEngine(TextToSpeech.SUCCESS);
        controller.pause().stop().destroy();
        assertTrue(shadowOf(tts).isShutdown());
        assertTrue(shadowOf(view).wasDestroyCalled());

        // Init and timeout answers that arrive after destroy must not start a warm-up on the
        // shut-down engine.
        answerInit(tts, TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(tts).getLastSynthesizeToFileText());
    }

    @Test
    public void startPageUsesTheBridge() throws Exception {
        launch();
        String page;
        // Reads the whole asset as UTF-8 so it can be searched for the bridge calls the page
        // depends on.
        try (InputStream in = activity.getAssets().open("index.html")) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String call : Arrays.asList("AndroidLearner.loadState()", "AndroidLearner.speak(",
                "AndroidLearner.stopSpeech()", "AndroidLearner.saveState(JSON.stringify(", "window.kidAppBack =")) {
            assertTrue(call, page.contains(call));
        }
    }

    // ---- Rules the jobs rest on ----

    @Test
    public void eachVoiceFailureShowsItsMessage() {
        launch();
        // Each launch creates a new engine; the four cases are an init error, no French language
        // available, a French voice that needs the network, and a failed warm-up synthesis.
        answerInit(ShadowTextToSpeech.getLastTextToSpeechInstance(), TextToSpeech.ERROR);
        assertProblem("Impossible de démarrer la voix française.");

        launch();
        answerInit(ShadowTextToSpeech.getLastTextToSpeechInstance(), TextToSpeech.SUCCESS);
        assertProblem("Une voix française doit être installée dans les paramètres Android.");

        launch();
        // Setting this network-only voice as current makes the offline check fail even though
        // French is available.
        Voice online = voice("fr-fr-x-online", Locale.FRANCE, Voice.QUALITY_VERY_HIGH, true);
        ShadowTextToSpeech.addVoice(online);
        TextToSpeech tts = frenchEngine(TextToSpeech.SUCCESS);
        tts.setVoice(online);
        answerInit(tts, TextToSpeech.SUCCESS);
        assertProblem("Une voix française hors ligne doit être installée.");

        launch();
        // Init succeeds, but the warm-up is set to report ERROR.
        answerInit(frenchEngine(TextToSpeech.ERROR), TextToSpeech.SUCCESS);
        assertProblem("La préparation de la voix a échoué.");
    }

    @Test
    @Config(shadows = UnbuildableEngine.class)
    public void engineThatCannotBeMadeShowsItsMessage() {
        // The engine constructor throws during activity setup, so the message shows without any
        // init answer.
        launch();
        assertProblem("La voix n’est pas disponible sur cet appareil.");
    }

    @Test
    @Config(shadows = RefusingEngine.class)
    public void refusedWarmupShowsItsMessage() {
        launch();
        // The engine accepts init, but synthesizeToFile refuses the warm-up request.
        answerInit(frenchEngine(TextToSpeech.SUCCESS), TextToSpeech.SUCCESS);
        assertProblem("La préparation de la voix n’a pas démarré.");
    }

    @Test
    public void retryStartsNewAttemptAndIgnoresOlderAnswers() {
        launch();
        TextToSpeech first = frenchEngine(TextToSpeech.SUCCESS);
        answerInit(first, TextToSpeech.ERROR);
        assertProblem("Impossible de démarrer la voix française.");

        click("🔊 Réessayer la voix");
        // Retrying builds a new engine and shuts down the failed one.
        TextToSpeech second = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertTrue(shadowOf(first).isShutdown());
        assertTrue(shown("Nous préparons la voix française…"));
        assertFalse(shown("Réessayer"));

        // A late success from the first engine belongs to an abandoned attempt and must not start
        // a warm-up on the second.
        answerInit(first, TextToSpeech.SUCCESS);
        assertNull(shadowOf(second).getLastSynthesizeToFileText());
        assertTrue(shown("Nous préparons la voix française…"));
        // frenchEngine set a warm-up result only on the first engine, so the second needs its own.
        shadowOf(second).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        answerInit(second, TextToSpeech.SUCCESS);
        finishPage();
        assertFalse(shown("Petits Explorateurs"));
    }

    @Test
    public void bestOfflineFrenchVoiceIsChosen() {
        launch();
        // The Canadian, network-only and English entries are decoys that the selection must skip;
        // the assertion fixes which of the two remaining France French voices wins.
        Voice wanted = voice("fr-fr-enhanced", Locale.FRANCE, 380, false);
        for (Voice voice : Arrays.asList(
                voice("fr-ca-premium", Locale.CANADA_FRENCH, Voice.QUALITY_VERY_HIGH, false),
                voice("fr-fr-standard", Locale.FRANCE, Voice.QUALITY_HIGH, false),
                voice("fr-fr-enhanced-online", Locale.FRANCE, Voice.QUALITY_VERY_HIGH, true),
                voice("en-us-premium", Locale.US, Voice.QUALITY_VERY_HIGH, false),
                wanted)) {
            ShadowTextToSpeech.addVoice(voice);
        }
        TextToSpeech tts = frenchEngine(TextToSpeech.SUCCESS);
        answerInit(tts, TextToSpeech.SUCCESS);
        assertEquals(wanted, tts.getVoice());
    }

    @Test
    public void speechRateIsClampedThenScaled() throws Exception {
        launch();
        TextToSpeech tts = frenchEngine(TextToSpeech.SUCCESS);
        answerInit(tts, TextToSpeech.SUCCESS);
        // Each pair is a requested rate and the whole percentage the engine then holds; 2 and 0.5
        // are held to bounds before scaling, and even 1 is not passed through unchanged.
        float[][] cases = {{2f, 111}, {0.5f, 78}, {1f, 96}};
        for (float[] rateAndPercent : cases) {
            bridge("speak", "Chat", rateAndPercent[0]);
            assertEquals((int) rateAndPercent[1], engineRatePercent(tts));
        }
    }

    @Test
    public void bridgeIgnoresNullAndOversizedInput() {
        launch();
        TextToSpeech tts = frenchEngine(TextToSpeech.SUCCESS);
        answerInit(tts, TextToSpeech.SUCCESS);
        bridge("speak", null, 1f);
        // 450 characters is the largest text that is spoken; 451 is dropped silently.
        bridge("speak", "a".repeat(451), 1f);
        assertNull(shadowOf(tts).getLastSpokenText());
        bridge("speak", "a".repeat(450), 1f);
        assertNotNull(shadowOf(tts).getLastSpokenText());

        bridge("saveState", "kept");
        // A 128000-character state is rejected and leaves the earlier value in place, while 127999
        // characters is stored in full.
        bridge("saveState", "a".repeat(128000));
        assertEquals("kept", bridge("loadState"));
        bridge("saveState", "a".repeat(127999));
        assertEquals(127999, ((String) bridge("loadState")).length());
    }

    @Test
    public void stopSpeechDropsKeptRequest() {
        launch();
        TextToSpeech tts = frenchEngine(TextToSpeech.SUCCESS);
        bridge("speak", "Chat", 1f);
        // Stopping before init drops the held request, so nothing is spoken when the engine
        // becomes ready.
        bridge("stopSpeech");
        answerInit(tts, TextToSpeech.SUCCESS);
        assertNull(shadowOf(tts).getLastSpokenText());
    }

    // ---- The host's part ----

    /** An engine whose construction fails, as on a device without any text-to-speech service. */
    @Implements(TextToSpeech.class)
    public static class UnbuildableEngine extends ShadowTextToSpeech {
        @Implementation
        @Override
        protected void __constructor__(Context context, TextToSpeech.OnInitListener listener,
                String engine, String packageName, boolean useFallback) {
            // Throwing from the constructor reaches the activity while it is creating the engine.
            throw new IllegalStateException("no engine");
        }
    }

    /** An engine that refuses to queue the warm-up synthesis. */
    @Implements(TextToSpeech.class)
    public static class RefusingEngine extends ShadowTextToSpeech {
        @Implementation
        @Override
        protected int synthesizeToFile(CharSequence text, Bundle params, File file, String id) {
            // Returning ERROR here means the warm-up request is never queued.
            return TextToSpeech.ERROR;
        }
    }

    private void launch() {
        // setup() runs create, start and resume, so the web view, bridge and engine already exist
        // afterwards.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** The latest engine, with French installed and the warm-up answering {@code warmupResult}. */
    private TextToSpeech frenchEngine(int warmupResult) {
        // Language availability is registered on the shadow itself, not on one engine, so it also
        // covers engines built later, as the retry test relies on.
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);
        // Must be called after launch(), since it picks whichever engine was constructed last.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).simulateSynthesizeToFileResult(warmupResult);
        return tts;
    }

    private static void answerInit(TextToSpeech tts, int status) {
        // Answers the activity's own init listener, then idles the main looper so work it posts
        // runs before the test checks anything.
        shadowOf(tts).getOnInitListener().onInit(status);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Voice voice(String name, Locale locale, int quality, boolean network) {
        // The network flag marks a voice that needs a connection, which the offline checks look
        // at.
        return new Voice(name, locale, quality, Voice.LATENCY_NORMAL, network, Collections.emptySet());
    }

    private WebView webView() {
        // The web view is expected to be the first child of the activity's root layout.
        return (WebView) root().getChildAt(0);
    }

    private void finishPage() {
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), START_URL);
    }

    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static WebResourceRequest request(String url) {
        // Only getUrl is answered; any other method gets null, which throws for methods returning
        // primitives, so the client code under test must only read the URL.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    /** Calls the object the page sees as {@code AndroidLearner}. */
    private Object bridge(String name, Object... args) {
        // The object registered for the page under AndroidLearner, found through the web view
        // shadow.
        Object learner = shadowOf(webView()).getJavascriptInterface("AndroidLearner");
        try {
            for (Method method : learner.getClass().getDeclaredMethods()) {
                // Methods are matched by name and argument count only, so a same-count overload
                // would be chosen by reflection order.
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    // Needed because the bridge object's class may not be public to this package.
                    method.setAccessible(true);
                    return method.invoke(learner, args);
                }
            }
        } catch (ReflectiveOperationException failure) {
            // Turns reflection failures, including exceptions thrown inside the bridge method,
            // into test failures.
            throw new AssertionError(failure);
        }
        throw new AssertionError("no bridge method " + name);
    }

    private static int engineRatePercent(TextToSpeech tts) throws ReflectiveOperationException {
        // The engine keeps the last set speech rate in this private bundle as a whole percentage,
        // for example 1.11 stored as 111.
        Field params = TextToSpeech.class.getDeclaredField("mParams");
        params.setAccessible(true);
        return ((Bundle) params.get(tts)).getInt("rate");
    }

    private ViewGroup root() {
        // The first child of the content frame is the activity's own root layout, holding the web
        // view and splash.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private List<TextView> shownTexts(View view, List<TextView> found) {
        // isShown also checks every ancestor, so text inside a hidden splash or dialog is skipped.
        if (view instanceof TextView && view.isShown()) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shownTexts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private TextView shownText(String text) {
        for (TextView view : shownTexts(root(), new ArrayList<>())) {
            // Substring match in depth-first order, so a message view holding extra text still
            // counts, and the first match wins.
            if (view.getText().toString().contains(text)) return view;
        }
        return null;
    }

    private boolean shown(String text) {
        return shownText(text) != null;
    }

    private void click(String label) {
        // performClick returns true only when a click listener is set; a missing label fails with
        // a NullPointerException instead.
        assertTrue(label, shownText(label).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertProblem(String message) {
        // Every failure message is expected with the same recovery line appended, followed by both
        // the retry and continue buttons.
        assertNotNull(message, shownText(message + RECOVERY));
        assertTrue(shown("🔊 Réessayer la voix"));
        assertTrue(shown("Continuer sans attendre →"));
    }
}
