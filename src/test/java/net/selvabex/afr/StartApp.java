package net.selvabex.afr;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (mvn -B -o test -Dtest=StartApp): starts the app as the launcher does,
 * with Robolectric as the host, waits until the radio screen has connected to MediaService and
 * loaded, prints the shown views and writes target/start-app.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost.prepare();
        Activity activity = AppHost.launch(AppHost.launcherIntent());
        AppHost.idleUntil("now playing and the recent episodes", () ->
                !AppHost.text(activity, R.id.streamTitle).isEmpty()
                        && ((LinearLayout) activity.findViewById(R.id.recentPodcastsList)).getChildCount() > 1);

        View decor = activity.getWindow().getDecorView();
        System.out.println("\n" + activity.getClass().getName() + " shows:\n" + AppHost.describe(decor));

        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start-app.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
