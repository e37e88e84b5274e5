package fi.solnotec.template.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/**
 * Starts the app as a user would, under Robolectric with the stand-in server, in the
 * configuration that the method names: spot (the default resources, the spot app) or template
 * (the resource variant mcc999). The manifest's application is created in that configuration,
 * then the manifest's launcher activity is started and the screen left to settle for a few
 * seconds. Prints the fragment set, the visible fragments and texts, and saves the screen as
 * target/start-&lt;configuration&gt;.png. Not named *Test: run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void spot() throws Exception {
        start("spot");
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void template() throws Exception {
        start("template");
    }

    private static void start(String config) throws Exception {
        StandInServer.startDefault();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        Class<? extends Activity> activityClass =
                Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();

        // Settle: let background loads finish and the splash run its course.
        for (int i = 0; i < 60; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        System.out.println("Configuration: " + config);
        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Activity: " + activity.getClass().getName());
        if (activity instanceof MainActivity) {
            System.out.println("Fragment set: "
                    + MainActivity.FragmentSets.fromValue(((MainActivity) activity).getCurrentFragmentSet()));
        }
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                System.out.println("Fragment: " + fragment.getClass().getSimpleName());
            }
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);

        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File png = new File("target", "start-" + config + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
