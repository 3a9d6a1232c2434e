/*
 * Launches the app under Robolectric with the launcher's own intent, so the start activity is
 * whichever one the manifest names. It then prints the visible text of every leaf view and the
 * title and text of the notification posted with id 0. Sound decoding must be installed before the
 * launch, because the activity starts playback as soon as it is created.
 */
package com.pellalor.orespawnmod;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotification;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, the app's host here, from the launcher's intent, and prints
 * what the screen and the notification show. Run it with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        PlayerHost.decodeSounds();
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> start = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume, so playback and the
        // notification exist afterwards.
        Activity activity = Robolectric.buildActivity(start, intent).setup().get();
        System.out.println("Screen of " + start.getSimpleName() + ":");
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
        ShadowNotification notification = shadowOf(shadowOf((NotificationManager)
                app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0));
        System.out.println("Notification: " + notification.getContentTitle() + " " + notification.getContentText());
    }

    /**
     * Walks the tree depth first and prints only leaves. CheckBox is tested before TextView
     * because a CheckBox is itself a TextView, and a Button falls into the TextView branch,
     * printed as "Button: Pause" for example.
     */
    private static void print(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof CheckBox) {
            System.out.println("  [" + (((CheckBox) view).isChecked() ? "x" : " ") + "] " + ((CheckBox) view).getText());
        } else if (view instanceof TextView) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
    }
}
