/*
 * Starts the app as a launcher would and prints its first screen. It resolves a MAIN/LAUNCHER
 * intent within the app's own package, builds that activity with the intent, and waits until the
 * game info holds website_url. It then walks the visible view tree to print each text view, with
 * its hint and checked state, and the stored game-info keys.
 */
package com.quanedex.cod;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a launcher does, on Robolectric: the stand-in server, then the manifest's
 * launcher activity, and prints what its screen holds. Run with
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestSupport.server();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first matching launcher activity; get(0) throws if the manifest declares none.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        // Printing waits for the game info so the screen and keys show the state after start-up
        // work.
        TestSupport.waitUntil(() -> activity.getSharedPreferences("QUANEDEX_GAME_INFO", 0).contains("website_url"));
        System.out.println("Screen of " + info.activityInfo.name + ":");
        print(activity.getWindow().getDecorView(), "  ");
        System.out.println("Game info: " + activity.getSharedPreferences("QUANEDEX_GAME_INFO", 0).getAll().keySet());
    }

    private static void print(View view, String indent) {
        // A hidden view skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Check boxes and other compound buttons get [x] or [ ] for their checked state.
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [x]" : " [ ]") : "";
            System.out.println(indent + view.getClass().getSimpleName() + state + " \"" + text.getText() + "\""
                    + (text.getHint() != null ? " hint \"" + text.getHint() + "\"" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
