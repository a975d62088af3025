package com.DrabeVex.p179e;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: Robolectric plays Android's part and launches MainActivity as the launcher
 * would, with -Durl=... as the intent's data, then prints the URL its WebView loaded.
 * Run by name: mvn test -Dtest=StartApp [-Durl=...]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String url = System.getProperty("url");
        // An empty -Durl counts as none; the intent then has no data.
        if (url != null && !url.isEmpty()) {
            intent.setData(Uri.parse(url));
        }
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The WebView is a static field of MainActivity, set during setup.
        System.out.println(shadowOf(MainActivity.webview).getLastLoadedUrl());
    }
}
