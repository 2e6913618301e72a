/*
 * Stand-in for Android's launcher: starts the app in Robolectric as a tap on its icon does
 * (the launcher intent, MainActivity created and resumed) and prints what it shows: the page
 * loaded in the WebView and the bridge's phoneState(). Not a test; run it as the README says.
 */
package it.calvifen.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import it.calvifen.app.MainActivity;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Launcher.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) root.getChildAt(0);
        Object bridge = shadowOf(web).getJavascriptInterface("AndroidApp");
        Method state = bridge.getClass().getMethod("phoneState");
        state.setAccessible(true);
        System.out.println("Activity: " + a.getComponentName().flattenToShortString()
                + (a.isFinishing() ? " (finita)" : " (in primo piano)"));
        System.out.println("Pagina: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("phoneState(): " + state.invoke(bridge));
    }
}
