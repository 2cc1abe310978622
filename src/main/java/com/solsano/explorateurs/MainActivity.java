/*
 * Hosts a local HTML learning game in a WebView and keeps it behind a splash screen until two
 * things are done: the page has finished loading, and a French offline text-to-speech voice has
 * been prepared by synthesizing a short warm-up phrase to a cache file. Voice setup runs as
 * numbered attempts. Each call to beginVoiceInitialization bumps a generation counter, and every
 * callback, timeout and error report checks its own number, so stale attempts are ignored. Errors
 * or a 10-second timeout replace the spinner with retry and continue buttons. Page JavaScript
 * reaches speech and saved progress through the AndroidLearner bridge, and speech requested before
 * the voice is ready is held as one pending phrase.
 */
package com.solsano.explorateurs;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends Activity {
    /**
     * Only this URL may load in the WebView; the client refuses navigation to any other URL, and
     * only this page's finish marks the page ready.
     */
    private static final String START_URL = "file:///android_asset/index.html";
    /**
     * Utterance id that separates the warm-up synthesis from normal speech, which uses
     * "kid_voice", in the progress listener.
     */
    private static final String WARMUP_ID = "petits_voice_warmup";
    /**
     * After this delay, an attempt that has not reached voiceReady shows the recovery buttons,
     * unless a newer attempt has started.
     */
    private static final int VOICE_TIMEOUT_MS = 10000;

    /**
     * TTS results are posted through this main-looper handler so that the state fields below
     * change on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FrameLayout root;
    private WebView webView;
    private View loadingScreen;
    private ProgressBar loadingSpinner;
    private TextView loadingStatus;
    private LinearLayout recoveryActions;
    private TextToSpeech tts;

    /**
     * Attempt counter, incremented by each voice initialization and by onDestroy; callbacks
     * capture the value current at their start and do nothing once it has moved on.
     */
    private int generation = 0;
    /**
     * engineReady means the language and voice are set, so sayNow may speak; voiceReady means
     * warm-up synthesis finished. Both are reset at each new attempt.
     */
    private boolean engineReady = false;
    private boolean voiceReady = false;
    private boolean pageReady = false;
    /**
     * Set once the splash is hidden, by maybeOpenGame or the continue button; from then on the
     * status text and problem messages are no longer updated.
     */
    private boolean splashDismissed = false;
    private boolean destroyed = false;
    /**
     * Only the latest phrase requested before voiceReady is kept; a newer request overwrites it,
     * and stopSpeech clears it.
     */
    private String pendingSpeech = null;
    private float pendingRate = 1f;

    /**
     * Builds the WebView with JavaScript and DOM storage on but file-URL cross access off, and
     * lays the splash over it. It then starts the page load and the first voice attempt in
     * parallel; whichever finishes last opens the game through maybeOpenGame.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.rgb(239, 241, 255));
        getWindow().setNavigationBarColor(Color.rgb(239, 241, 255));
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        root = new FrameLayout(this);
        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(248, 249, 255));
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);

        webView.addJavascriptInterface(new LearningBridge(this), "AndroidLearner");
        webView.setWebChromeClient(new WebChromeClient());
        // Returning true cancels the navigation, so every URL except START_URL is refused; both
        // overloads apply the same rule.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return !START_URL.equals(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return !START_URL.equals(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only the start page counts, so no other finish event can set pageReady.
                if (START_URL.equals(url)) {
                    pageReady = true;
                    maybeOpenGame();
                }
            }
        });

        root.addView(webView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        loadingScreen = createLoadingScreen();
        root.addView(loadingScreen, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(root);

        webView.loadUrl(START_URL);
        beginVoiceInitialization();
    }

    /**
     * Converts density-independent pixels to pixels; for example, 24 at density 2.75 gives
     * round(66.0) = 66.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable rounded(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private TextView centeredLabel(String value, int size, int color, boolean bold) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextColor(color);
        text.setTextSize(size);
        text.setGravity(Gravity.CENTER);
        if (bold) text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return text;
    }

    /**
     * Splash layer covering the WebView, with title, spinner and status line, plus a hidden pair
     * of recovery buttons that showVoiceProblem reveals.
     */
    private View createLoadingScreen() {
        FrameLayout layer = new FrameLayout(this);
        layer.setBackgroundColor(Color.rgb(239, 241, 255));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(dp(24), dp(32), dp(24), dp(32));
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER);
        layer.addView(content, contentParams);

        TextView emoji = centeredLabel("🚀", 72, Color.rgb(85, 69, 190), false);
        content.addView(emoji, new LinearLayout.LayoutParams(MATCH_PARENT, dp(100)));

        TextView title = centeredLabel("Petits Explorateurs", 27, Color.rgb(44, 39, 97), true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        titleParams.topMargin = dp(13);
        content.addView(title, titleParams);

        TextView subtitle = centeredLabel("Prêts pour l’aventure ?", 18, Color.rgb(101, 82, 215), true);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        subtitleParams.topMargin = dp(8);
        content.addView(subtitle, subtitleParams);

        loadingSpinner = new ProgressBar(this);
        loadingSpinner.setIndeterminateTintList(ColorStateList.valueOf(Color.rgb(97, 84, 220)));
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(dp(44), dp(44));
        spinnerParams.gravity = Gravity.CENTER_HORIZONTAL;
        spinnerParams.topMargin = dp(34);
        content.addView(loadingSpinner, spinnerParams);

        loadingStatus = centeredLabel("Nous préparons la voix française…", 16, Color.rgb(88, 81, 130), true);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        statusParams.topMargin = dp(17);
        content.addView(loadingStatus, statusParams);

        recoveryActions = new LinearLayout(this);
        recoveryActions.setOrientation(LinearLayout.VERTICAL);
        recoveryActions.setVisibility(View.GONE);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        actionsParams.topMargin = dp(25);
        content.addView(recoveryActions, actionsParams);

        Button retry = loadingButton("🔊 Réessayer la voix", true);
        // Retry starts a new generation, so the results and timeout of the earlier attempt are
        // ignored.
        retry.setOnClickListener(view -> beginVoiceInitialization());
        recoveryActions.addView(retry, new LinearLayout.LayoutParams(MATCH_PARENT, dp(60)));

        Button continueAnyway = loadingButton("Continuer sans attendre →", false);
        LinearLayout.LayoutParams anywayParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(60));
        anywayParams.topMargin = dp(12);
        // Hides the splash without waiting for the voice; the current attempt keeps running, and a
        // queued phrase still plays once warm-up completes.
        continueAnyway.setOnClickListener(view -> {
            splashDismissed = true;
            loadingScreen.setVisibility(View.GONE);
        });
        recoveryActions.addView(continueAnyway, anywayParams);
        return layer;
    }

    private Button loadingButton(String label, boolean primary) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextSize(17);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(primary ? Color.WHITE : Color.rgb(83, 71, 197));
        GradientDrawable drawable = rounded(primary ? Color.rgb(97, 84, 220) : Color.WHITE, 20);
        drawable.setStroke(dp(2), primary ? Color.rgb(76, 65, 184) : Color.rgb(191, 190, 235));
        button.setBackground(drawable);
        return button;
    }

    private void beginVoiceInitialization() {
        if (destroyed) return;
        // Captured by every callback of this attempt; for example, a retry makes generation 2, and
        // the old attempt's callbacks tagged 1 then return early.
        final int request = ++generation;
        engineReady = false;
        voiceReady = false;

        if (!splashDismissed) {
            loadingStatus.setText("Nous préparons la voix française…");
            loadingSpinner.setVisibility(View.VISIBLE);
            recoveryActions.setVisibility(View.GONE);
        }
        // Any engine from a previous attempt is stopped and shut down before a new one is created.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }

        try {
            // The init status is posted to mainHandler, so onVoiceEngineInitialized runs on the UI
            // thread with this attempt's request number.
            tts = new TextToSpeech(getApplicationContext(), status -> mainHandler.post(() -> onVoiceEngineInitialized(request, status)));
        } catch (RuntimeException failure) {
            showVoiceProblem(request, "La voix n’est pas disponible sur cet appareil.");
        }

        // A timeout is posted for every attempt, even after a constructor failure; it acts only if
        // this attempt is still current and warm-up has not finished.
        mainHandler.postDelayed(() -> {
            if (!destroyed && generation == request && !voiceReady) {
                showVoiceProblem(request, "La voix prend plus de temps que prévu à démarrer.");
            }
        }, VOICE_TIMEOUT_MS);
    }

    /**
     * Checks, in order, the engine status, French language support and that the chosen voice works
     * offline; any failure shows a message and stops. On success it marks the engine ready and
     * starts warm-up synthesis, whose completion is what sets voiceReady.
     */
    private void onVoiceEngineInitialized(int request, int status) {
        if (destroyed || request != generation) return;
        if (status != TextToSpeech.SUCCESS || tts == null) {
            showVoiceProblem(request, "Impossible de démarrer la voix française.");
            return;
        }
        int language;
        try {
            language = tts.setLanguage(Locale.FRANCE);
        } catch (RuntimeException failure) {
            showVoiceProblem(request, "Le moteur vocal ne répond pas.");
            return;
        }
        // Other results, such as French being available with a different country, are accepted.
        if (language == TextToSpeech.LANG_MISSING_DATA || language == TextToSpeech.LANG_NOT_SUPPORTED) {
            showVoiceProblem(request, "Une voix française doit être installée dans les paramètres Android.");
            return;
        }
        try {
            // Base rate 0.96, the same factor that sayNow later multiplies into each requested
            // rate.
            tts.setSpeechRate(0.96f);
            tts.setPitch(1.02f);
            chooseBestOfflineFrenchVoice();
            Voice selected = tts.getVoice();
            // Checked after the choice, because chooseBestOfflineFrenchVoice may find no offline
            // French voice and leave the engine's default voice in place.
            if (selected != null && selected.isNetworkConnectionRequired()) {
                showVoiceProblem(request, "Une voix française hors ligne doit être installée.");
                return;
            }
        } catch (RuntimeException failure) {
            showVoiceProblem(request, "La voix n’a pas pu être préparée.");
            return;
        }
        engineReady = true;
        if (!splashDismissed) loadingStatus.setText("Encore un instant, la voix se prépare…");
        try {
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) {}

                // Listener callbacks react only to the warm-up id, ignoring normal speech, and
                // post their work to the main handler.
                @Override public void onDone(String id) {
                    if (WARMUP_ID.equals(id)) {
                        mainHandler.post(() -> voiceWarmupComplete(request));
                    }
                }

                @Override public void onError(String id) {
                    if (WARMUP_ID.equals(id)) {
                        mainHandler.post(() -> showVoiceProblem(request, "La préparation de la voix a échoué."));
                    }
                }

                // The two-argument error form reports the same problem as the one-argument form.
                @Override public void onError(String id, int errorCode) {
                    onError(id);
                }
            });
            File warmupFile = new File(getCacheDir(), "voice_warmup.wav");
            // Writing a short phrase to a file makes the engine load the voice without playing
            // sound; onDone for WARMUP_ID then completes the attempt.
            int warmup = tts.synthesizeToFile("Bonjour !", new Bundle(), warmupFile, WARMUP_ID);
            if (warmup != TextToSpeech.SUCCESS) {
                showVoiceProblem(request, "La préparation de la voix n’a pas démarré.");
            }
        } catch (RuntimeException failure) {
            showVoiceProblem(request, "La préparation de la voix a rencontré un problème.");
        }
    }

    /**
     * Scores each offline French voice by its quality, adding 200 for country FR and 50 if the
     * name contains enhanced or premium. For example, a fr-CA voice of quality 400 scores 400,
     * while a fr-FR voice of quality 300 scores 500 and wins. Ties keep the first voice found.
     */
    private void chooseBestOfflineFrenchVoice() {
        if (tts == null) return;
        Set<Voice> voices = tts.getVoices();
        if (voices == null) return;
        Voice best = null;
        int bestScore = Integer.MIN_VALUE;
        for (Voice voice : voices) {
            Locale locale = voice.getLocale();
            // Skips voices with no locale, with a language other than French, or that need the
            // network.
            if (locale == null || !"fr".equalsIgnoreCase(locale.getLanguage()) || voice.isNetworkConnectionRequired()) {
                continue;
            }
            int score = voice.getQuality();
            if ("FR".equalsIgnoreCase(locale.getCountry())) score += 200;
            String name = voice.getName().toLowerCase(Locale.ROOT);
            if (name.contains("enhanced") || name.contains("premium")) score += 50;
            if (score > bestScore) {
                bestScore = score;
                best = voice;
            }
        }
        if (best != null) tts.setVoice(best);
    }

    /**
     * Marks the voice ready, removes the warm-up file, opens the game if the page is loaded, and
     * then plays the one phrase queued before readiness.
     */
    private void voiceWarmupComplete(int request) {
        if (destroyed || request != generation) return;
        voiceReady = true;
        File cacheFile = new File(getCacheDir(), "voice_warmup.wav");
        if (cacheFile.exists()) cacheFile.delete();
        maybeOpenGame();
        if (pendingSpeech != null) {
            String pending = pendingSpeech;
            // Copied into a local and the field cleared before speaking.
            pendingSpeech = null;
            // Spoken at the rate saved together with that phrase.
            sayNow(pending, pendingRate);
        }
    }

    /**
     * Needs both voiceReady and pageReady, so it is called from each of their completion points;
     * splashDismissed limits it to a single hide.
     */
    private void maybeOpenGame() {
        if (!destroyed && voiceReady && pageReady && !splashDismissed) {
            splashDismissed = true;
            loadingScreen.setVisibility(View.GONE);
        }
    }

    /**
     * Ignored once the voice is ready or the splash is gone, so a late timeout or a stale error
     * cannot bring back the recovery buttons.
     */
    private void showVoiceProblem(int request, String message) {
        if (destroyed || request != generation || voiceReady || splashDismissed) return;
        loadingStatus.setText(message + "\nTu peux réessayer ou continuer l’aventure.");
        loadingSpinner.setVisibility(View.GONE);
        recoveryActions.setVisibility(View.VISIBLE);
    }

    private void sayNow(String text, float requestedRate) {
        if (!engineReady || tts == null) return;
        // Clamps the rate to 0.82–1.16 and scales it by the base 0.96; for example, 2.0 becomes
        // 1.16 × 0.96 ≈ 1.114 and 0.5 becomes 0.82 × 0.96 ≈ 0.787.
        float safeRate = Math.max(0.82f, Math.min(1.16f, requestedRate)) * 0.96f;
        tts.setSpeechRate(safeRate);
        // QUEUE_FLUSH cuts off any phrase still playing before starting this one.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "kid_voice");
    }

    /**
     * Methods exposed to page JavaScript as AndroidLearner; the WebView calls them on a background
     * thread, so speech work is moved to the UI thread.
     */
    private class LearningBridge {
        private final SharedPreferences prefs;
        LearningBridge(Context context) { prefs = context.getSharedPreferences("kid_progress", MODE_PRIVATE); }

        @JavascriptInterface
        public void speak(String text, float rate) {
            // Null text and texts over 450 characters are dropped without any speech call.
            if (text == null || text.length() > 450) return;
            runOnUiThread(() -> {
                if (destroyed) return;
                // Before readiness, the phrase is held instead of spoken.
                if (!voiceReady) {
                    pendingSpeech = text;
                    pendingRate = rate;
                } else {
                    sayNow(text, rate);
                }
            });
        }

        @JavascriptInterface
        public void stopSpeech() {
            runOnUiThread(() -> {
                pendingSpeech = null;
                if (tts != null) tts.stop();
            });
        }

        @JavascriptInterface
        public void saveState(String state) {
            // Progress is stored as one string under "progress" in the private kid_progress
            // preferences; null states and states of 128000 characters or more are not saved.
            if (state == null || state.length() >= 128000) return;
            prefs.edit().putString("progress", state).apply();
        }

        /**
         * Returns an empty string when nothing has been saved yet.
         */
        @JavascriptInterface
        public String loadState() { return prefs.getString("progress", ""); }
    }

    /**
     * While the splash shows, Back closes the activity; afterwards it calls the page's
     * window.kidAppBack if defined and leaves navigation to the page.
     */
    @Override
    public void onBackPressed() {
        if (!splashDismissed) {
            finish();
        } else if (webView != null) {
            webView.evaluateJavascript("window.kidAppBack && window.kidAppBack()", null);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Setting destroyed and bumping generation make any callback or timeout still posted return
     * early after teardown.
     */
    @Override
    protected void onDestroy() {
        destroyed = true;
        generation++;
        pendingSpeech = null;
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
