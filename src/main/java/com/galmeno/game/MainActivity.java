package com.galmeno.game;

import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.util.Locale;

public class MainActivity extends BridgeActivity {

    /** JS that carries the hardware-cutout insets into the page as CSS custom
     *  properties. Rebuilt whenever window insets are applied. */
    private String insetsJs = null;

    /** JS that carries the system font scale into the page as a CSS custom property. */
    private String fontJs = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Android 9+: render into the hardware cutout area so we can read
        // the insets and lay out around them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attrs);
        }

        // Immersive: hide status bar + navigation bar; reveal via swipe.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        hideSystemBars();

        // Keep the WebView text zoom at 100 regardless of the system font scale.
        WebView wv = getBridge().getWebView();
        // The page applies --font-scale itself, so the WebView zoom stays at 100 to avoid scaling
        // text twice.
        wv.getSettings().setTextZoom(100);
        // Pass system fontScale to JS as a CSS variable.
        float fontScale = getResources().getConfiguration().fontScale;
        // Locale.US keeps a dot as the decimal separator, so a fontScale of 1.15 is written as
        // '1.15' even on devices whose locale would print '1,15'.
        fontJs = String.format(Locale.US,
            "(function(){" +
            "if(!document.documentElement)return;" +
            "document.documentElement.style.setProperty('--font-scale','%.2f');" +
            "window.dispatchEvent(new Event('resize'));" +
            "})()", fontScale);
        ViewCompat.setOnApplyWindowInsetsListener(wv, (v, ins) -> {
            Insets cut = ins.getInsets(WindowInsetsCompat.Type.displayCutout());
            float density = getResources().getDisplayMetrics().density;
            // Cutout insets arrive in physical pixels and are divided by density to get CSS
            // pixels, e.g. a 96 px top cutout at density 3.0 becomes '32.0px'.
            insetsJs = String.format(Locale.US,
                "(function(){" +
                "if(!document.documentElement)return;" +
                "var s=document.documentElement.style;" +
                "s.setProperty('--native-inset-top','%.1fpx');" +
                "s.setProperty('--native-inset-bottom','%.1fpx');" +
                "s.setProperty('--native-inset-left','%.1fpx');" +
                "s.setProperty('--native-inset-right','%.1fpx');" +
                "window.dispatchEvent(new Event('resize'));" +
                "})()",
                cut.top/density, cut.bottom/density, cut.left/density, cut.right/density);
            applyInsets();
            // The insets are returned unconsumed so they still reach other handlers.
            return ins;
        });

        // Re-apply after each page load.
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView webView) {
                // A new document loses the properties set on the old one, so both scripts are sent
                // again.
                applyInsets();
            }
        });
    }

    private void applyInsets() {
        WebView wv = getBridge().getWebView();
        if (wv == null) return;
        // insetsJs stays null until the first insets pass, so calls before that send only the font
        // scale.
        if (insetsJs != null) wv.post(() -> wv.evaluateJavascript(insetsJs, null));
        if (fontJs != null)   wv.post(() -> wv.evaluateJavascript(fontJs, null));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // The system bars can come back while focus is elsewhere, so they are hidden again.
            hideSystemBars();
            applyInsets();   // reapply after focus restore
        }
    }

    private void hideSystemBars() {
        WindowInsetsControllerCompat controller =
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
