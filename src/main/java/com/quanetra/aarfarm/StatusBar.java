/*
 * Controls the status and navigation bars of one Activity, keeping the Activity and its flag sets
 * in static fields. InitializeActivity must run first, because every other method dereferences the
 * stored Activity. It builds the immersive flag sets and installs a listener that reapplies the
 * current flags whenever system UI visibility changes. Window changes are posted with
 * runOnUiThread.
 */
package com.quanetra.aarfarm;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

public final class StatusBar {
    private static Activity activity;
    private static int darkFlags;
    private static int lightFlags;
    private static int flags;

    public static void InitializeActivity(Activity inst) {
        activity = inst;
        // Both sets hold layout-stable, immersive-sticky and hidden navigation; the dark set also
        // adds SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which draws dark status icons.
        lightFlags = getImmersiveFlags();
        darkFlags = lightFlags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        flags = darkFlags;
        inst.runOnUiThread(() -> activity.getWindow().getDecorView()
                .setOnSystemUiVisibilityChangeListener(visibility -> SetUiFlags(StatusBar.flags)));
    }

    public static void LogNow() {
        activity.runOnUiThread(() -> Log.d("status bar", "LogNow - " + activity.getWindow().getDecorView().getSystemUiVisibility()));
    }

    public static void SetActive(boolean active, int theme) {
        if (active) {
            // Theme 0 picks the set without the light-status-bar bit; any other value picks the
            // set with it.
            flags = theme == 0 ? lightFlags : darkFlags;
            ShowBar();
        } else {
            // Hiding only adds FLAG_FULLSCREEN, and flags keeps its value for the next ShowBar.
            activity.runOnUiThread(() -> activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN));
        }
    }

    /**
     * Leaves flags unchanged, so the visibility listener and ShowBar later reapply the set last
     * chosen by SetActive.
     */
    public static void SetThemeStatusBar(int theme) {
        if (theme == 0) {
            activity.runOnUiThread(() -> SetUiFlags(lightFlags));
        } else {
            activity.runOnUiThread(() -> SetUiFlags(darkFlags));
        }
    }

    public static int GetHeight() {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the system dimen is absent, so the height falls back to 0
        // pixels.
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    private static void ShowBar() {
        Log.d("status bar", "ShowBar run");
        activity.runOnUiThread(StatusBar::ShowBarNoThread);
    }

    private static void ShowBarNoThread() {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        SetUiFlags(flags);
        Log.d("status bar", "show bar call - " + flags);
    }

    public static boolean isCanShowStatusBar() {
        Log.d("status bar", "can show call");
        return true;
    }

    private static void SetUiFlags(int flags) {
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    private static int getImmersiveFlags() {
        return addHideNavigationFlags(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    private static int addHideNavigationFlags(int flags) {
        flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        return flags;
    }
}
