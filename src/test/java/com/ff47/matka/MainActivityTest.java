/*
 * Checks which URL MainActivity loads at launch and when a later intent arrives, reading it back
 * from the WebView the activity installs.
 */
package com.ff47.matka;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The WebView is the only child of the content frame because setContentView put it there, and
     * Robolectric's shadow reports the URL last passed to loadUrl; Launch uses this helper too.
     */
    static String shownUrl(ActivityController<MainActivity> controller) {
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void opensHomeOrTheGivenUrl() {
        assertEquals("https://app.example/",
                shownUrl(Robolectric.buildActivity(MainActivity.class).setup()));

        Intent intent = new Intent().putExtra("url", "https://app.example/mybidresult.php");
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertEquals("https://app.example/mybidresult.php", shownUrl(controller));

        // Redelivery reaches onNewIntent on the activity that is already running.
        controller.newIntent(new Intent().putExtra("url", "https://app.example/deposithistory.php"));
        assertEquals("https://app.example/deposithistory.php", shownUrl(controller));
    }
}
