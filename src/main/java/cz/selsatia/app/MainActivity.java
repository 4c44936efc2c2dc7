/*
 * Hosts the Capacitor web view, registers the EXIF plugin, draws the layout behind transparent
 * system bars and maps the back button to web history.
 */
package cz.selsatia.app;

import android.os.Build;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register custom plugins BEFORE super.onCreate()
        registerPlugin(ExifReaderPlugin.class);
        
        super.onCreate(savedInstanceState);

        // Draw edge-to-edge behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Turn off navigation and status bar contrast enforcement where supported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // These window methods exist only from API 29, hence the version guard.
            getWindow().setNavigationBarContrastEnforced(false);
            getWindow().setStatusBarContrastEnforced(false);
        }

        // Going back walks the web view's history; at its start the task moves to the background
        // instead of finishing, keeping the web state.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The bridge may be null before setup completes, in which case back just
                // backgrounds the app.
                if (getBridge() != null && getBridge().getWebView().canGoBack()) {
                    getBridge().getWebView().goBack();
                } else {
                    moveTaskToBack(true);
                }
            }
        });
    }
}
