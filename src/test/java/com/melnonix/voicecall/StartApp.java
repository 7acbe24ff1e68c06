package com.melnonix.voicecall;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/**
 * Starts the app in Robolectric as Android does (launcher intent through to resumed) and prints
 * what it shows. Not part of the test run: started by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = AppState.launch().get();
        WebView webView = activity.findViewById(R.id.webView);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();

        System.out.println("call server:  " + VoiceCallFirebaseService.BASE_SERVER_URL);
        System.out.println("state:        " + activity.getLifecycle().getCurrentState());
        System.out.println("loaded URL:   " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("splash shown: " + (activity.findViewById(R.id.splashOverlay).getVisibility() == View.VISIBLE));
        System.out.println("progress bar: " + (activity.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE));
        System.out.println("permissions:  " + (asked == null ? "none" : Arrays.toString(asked.requestedPermissions)));
    }
}
