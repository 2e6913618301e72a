/*
 * Cross-checks the two bundled HTML pages against the Java side by scanning their text with
 * regular expressions. The first test requires each name the pages call on A or AndroidApp to be a
 * @JavascriptInterface method of MainActivity.Bridge. The second requires each callback named in
 * MainActivity's callJs calls or in the pages' pcCommand calls to be assigned on window in one of
 * the pages.
 */
package it.calvifen.app;

import static org.junit.Assert.assertTrue;

import android.webkit.JavascriptInterface;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * Reads the whole asset through the test context and decodes it as UTF-8; opening an absent
     * asset throws.
     */
    static String asset(String name) throws Exception {
        return new String(Kit.ctx().getAssets().open(name).readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Collects capture group 1 of each match into a set, so a name called twice counts once; every
     * regex passed here must define group 1.
     */
    static Set<String> found(String regex, String text) {
        Set<String> out = new HashSet<>();
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) out.add(m.group(1));
        return out;
    }

    @Test
    public void pagesCallOnlyTheBridgeThatServesThem() throws Exception {
        Set<String> bridge = new HashSet<>();
        for (Method m : MainActivity.Bridge.class.getDeclaredMethods())
            if (m.isAnnotationPresent(JavascriptInterface.class)) bridge.add(m.getName());
        for (String page : new String[]{"phone.html", "setup.html"}) {
            // Matches both A.name( and AndroidApp.name(; the \b keeps a longer identifier ending
            // in A from counting.
            Set<String> called = found("\\bA(?:ndroidApp)?\\.(\\w+)\\(", asset(page));
            // Requiring more than two matches guards against a regex that silently matches nothing
            // and so passes trivially.
            assertTrue(page, called.size() > 2);
            called.removeAll(bridge);
            assertTrue(page + " calls " + called, called.isEmpty());
        }
    }

    @Test
    public void everyCallbackOfMainActivityIsDefined() throws Exception {
        // The path is relative to the working directory, so the test only finds the source when
        // run from the module root.
        String java = Files.readString(Path.of("src/main/java/it/calvifen/app/MainActivity.java"));
        Set<String> callbacks = found("callJs\\(\"(\\w+)\"", java);
        String pages = asset("phone.html") + asset("setup.html");
        callbacks.addAll(found("pcCommand\\([^,]+, '(\\w+)'\\)", pages));
        callbacks.removeAll(found("window\\.(\\w+) = ", pages));
        assertTrue("not defined: " + callbacks, callbacks.isEmpty());
    }
}
