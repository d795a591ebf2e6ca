package com.mitabex.skydrone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.mitabex.skydrone.tools.IConstants;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, run on demand: mvn test -Dtest=Launch -Dscreen=device_bl_fragment (or
 * device_video_fragment). Starts the stand-in drone and MainActivity, lets it run a few seconds
 * and saves a picture of the screen under target/.
 */
public class Launch extends AppTestBase {

    @Test
    public void run() throws Exception {
        String screen = System.getProperty("screen", IConstants.FRAGMENT_VIDEO_TAG_DEVICE);
        launch(screen, true);
        System.out.println("Launch: MainActivity shows " + screen + ", device link to 127.0.0.1");
        idle(3000);
        for (int i = 0; i < 300; i++) {
            idle(10);
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/launch-" + screen + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Launch: drone saw " + drone.getCommands().size() + " commands, sent "
                + drone.getRtFrameCount() + " stream frames and " + drone.getBlFrameCount()
                + " BL frames; screen saved to " + file.getAbsolutePath());
    }
}
