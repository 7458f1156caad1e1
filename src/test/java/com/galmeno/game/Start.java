/*
 * Starts MainActivity under Robolectric with a WebView shadow that records scripts instead of
 * running them. It provides the helpers MainActivityTest uses: a launcher, the recorded scripts
 * and a finished page load. Its own test plays the device's part with cutout insets, a load and
 * focus, then prints the loaded URL and every script.
 */
package com.galmeno.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.*;

/** Not a test: starts MainActivity, plays the device's part and prints what the page receives. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Page.class)
public class Start {
    /** The page: each script that a WebView is given, in order. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * One list per shadowed WebView, in call order, never cleared.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The callback is never called, so code that waits for a result gets none.
            scripts.add(script);
        }
    }

    static ActivityController<MainActivity> launcher() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.versionName = "120.0";
        // The activity is built only after a WebView package version is set, so startup code that
        // reads it finds one.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Returns the controller without running any lifecycle step, so callers choose how far to
        // start it.
        return Robolectric.buildActivity(MainActivity.class);
    }

    static List<String> scripts(MainActivity app) {
        // The cast holds only under a config that installs Page as the WebView shadow, as both
        // test classes do.
        return ((Page) Shadow.extract(app.getBridge().getWebView())).scripts;
    }

    /** A finished load as a device's WebView reports it (Robolectric's reports progress 0). */
    static void pageLoaded(MainActivity app) {
        // The reported WebView is a new one, not the bridge's, so only the client's handling of
        // the load is exercised.
        app.getBridge().getWebViewClient().onPageFinished(new WebView(app) {
            @Override
            public int getProgress() {
                return 100;
            }
        }, "http://localhost/");
    }

    @Test
    public void start() {
        ActivityController<MainActivity> app = launcher().setup();
        WebView webView = app.get().getBridge().getWebView();
        System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());
        // Only a 96-pixel top cutout, so the printed insets script shows one side set.
        ViewCompat.dispatchApplyWindowInsets(webView, new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(0, 96, 0, 0)).build());
        pageLoaded(app.get());
        app.windowFocusChanged(true);
        scripts(app.get()).forEach(script -> System.out.println("Script: " + script));
    }
}
