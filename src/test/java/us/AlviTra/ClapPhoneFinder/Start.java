/*
 * Resolves the app's launcher intent through the package manager, loads the named class as an
 * Activity and runs it through Robolectric's full setup with that intent. The decor view, laid out
 * by setup, is drawn into an ARGB bitmap under native graphics and saved as a lossless PNG.
 */
package us.AlviTra.ClapPhoneFinder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (not part of the default test run): opens the app as a launcher does, through the
 * manifest's MAIN/LAUNCHER intent, and writes a picture of the open screen to target/settings.png.
 * Run it with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // null if the manifest has no launcher entry, and the next line then throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();

        View view = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view has zero width or height.
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        // Relative to the working directory; the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/settings.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Opened " + screen.getName() + "; its screen is in target/settings.png");
    }
}
