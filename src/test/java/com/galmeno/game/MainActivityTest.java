package com.galmeno.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.WindowInsets.Type;
import android.view.WindowInsetsController;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebResourceRequest;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Page.class)
public class MainActivityTest {
    /**
     * Both bar types in one mask, so a single check covers status and navigation bars.
     */
    private static final int BARS = Type.statusBars() | Type.navigationBars();
    /**
     * JUnit makes a new instance per test, so each test gets its own unstarted activity.
     */
    private final ActivityController<MainActivity> app = Start.launcher();

    @Test
    public void startServesTheBundledPageWithTheScreenKeptOn() throws Exception {
        Bridge bridge = app.setup().get().getBridge();
        assertEquals("http://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        // A request for /index.html: the bridge reads its URL and headers.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {WebResourceRequest.class},
            (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse("http://localhost/index.html") : Map.of());
        // The proxy answers getUrl with the page address and every other call with an empty map.
        // The response stream is then read in full.
        byte[] page = bridge.getWebViewClient().shouldInterceptRequest(bridge.getWebView(), request).getData().readAllBytes();
        assertTrue(new String(page).contains("<body>Galmeno</body>"));
        LayoutParams attrs = app.get().getWindow().getAttributes();
        // Masking keeps this flag alone, so other window flags don't affect the check.
        assertEquals(LayoutParams.FLAG_KEEP_SCREEN_ON, attrs.flags & LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, attrs.layoutInDisplayCutoutMode);
    }

    @Test
    public void systemBarsAreHiddenAgainWhenFocusReturns() {
        WindowInsetsController bars = app.setup().get().getWindow().getInsetsController();
        // Zero means neither bar type is requested visible after setup.
        assertEquals(0, bars.getRequestedVisibleTypes() & BARS);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        bars.show(BARS);
        // Showing the bars and then regaining focus must hide both again.
        app.windowFocusChanged(true);
        assertEquals(0, bars.getRequestedVisibleTypes() & BARS);
    }

    @Test
    @Config(qualifiers = "de")
    public void fontScaleReachesThePageWithADot() {
        // Set before setup so the activity sees it. Under the German locale a plain format would
        // give 1,15, so the script must still contain 1.15 while text zoom stays at 100.
        RuntimeEnvironment.setFontScale(1.15f);
        assertEquals(100, app.setup().get().getBridge().getWebView().getSettings().getTextZoom());
        assertTrue(String.join("", Start.scripts(app.get())).contains("'--font-scale','1.15'"));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void cutoutInsetsReachThePageInCssPixelsUnconsumed() {
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(3, 96, 6, 9)).build();
        // Getting the same insets back shows the WebView passes them on instead of consuming them.
        assertEquals(insets, ViewCompat.dispatchApplyWindowInsets(app.setup().get().getBridge().getWebView(), insets));
        // Runs work posted to the main looper, where the insets script is sent.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> scripts = Start.scripts(app.get());
        // xxhdpi is 3 pixels per CSS pixel, so the insets (3, 96, 6, 9) become top 32, bottom 3,
        // left 1 and right 2. The insets script is expected second to last.
        assertTrue(scripts.get(scripts.size() - 2).matches(".*'--native-inset-top','32.0px'.*bottom','3.0px'.*left','1.0px'.*right','2.0px'.*"));
    }

    @Test
    public void bothScriptsAreSentAgainOnPageLoadAndFocus() {
        // The lifecycle is driven by hand, leaving out visible(), so the load comes before any
        // insets pass.
        Start.pageLoaded(app.create().start().postCreate(null).resume().get());
        app.visible();
        List<String> scripts = Start.scripts(app.get());
        // The load came before the first insets pass, so it sent the font script alone.
        assertTrue(scripts.get(0).contains("--font-scale"));
        // The font script from the load, then the pair sent by the insets pass.
        assertEquals(3, scripts.size());
        Start.pageLoaded(app.get());
        app.windowFocusChanged(false);
        app.windowFocusChanged(true);
        // Exactly four new scripts: each reload and each regained focus sends the pair again, and
        // losing focus sends nothing.
        assertEquals(List.of(scripts.get(1), scripts.get(2), scripts.get(1), scripts.get(2)), scripts.subList(3, scripts.size()));
    }
}
