// Stands in for the Android host's launcher: Robolectric plays the device. It starts the backend
// stand-in, launches the manifest's launcher activity as the launcher would, lets time pass, and
// for each screen reached prints its visible texts and writes a PNG under target/screens/.
// Run with: mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
package com.mellador.teaching.host;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellador.teaching.MainActivity;
import com.mellador.teaching.SplashActivity;
import com.mellador.teaching.backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppHost
{
    @Test
    public void start() throws Exception
    {
        BackendServer.start();
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());

        // A launcher sends an ACTION_MAIN intent in the launcher category and lets the system
        // create the activity; here the splash is built directly, without that intent, and taken
        // through create, start and resume at once.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(splash);

        // The splash waits 2 s of device time, or for the login reply over the real network.
        Intent next = null;
        for (int i = 0; i < 30 && next == null; i++)
        {
            passTime();
            next = Shadows.shadowOf(splash).getNextStartedActivity();
        }
        if (next == null)
        {
            System.out.println("The splash started no activity.");
            return;
        }

        // On a device the system starts whatever the splash's intent names and pauses the splash;
        // here MainActivity is built whatever the intent names, and the splash is never paused.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Lets the main screen's first replies (version check, tab contents) arrive.
        for (int i = 0; i < 6; i++)
        {
            passTime();
        }
        show(main);
    }

    private static void passTime() throws InterruptedException
    {
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
    }

    private static void show(Activity activity) throws IOException
    {
        String name = activity.getClass().getSimpleName();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " ==");
        printTexts(root);

        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, dm.widthPixels, dm.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));

        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file.getPath());
    }

    private static void printTexts(View view)
    {
        if (view instanceof TextView && view.isShown())
        {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0)
            {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
