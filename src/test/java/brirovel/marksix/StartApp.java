/*
 * Runs the app start-up once from a test, waits for its first update to settle, then renders the
 * decor view into a PNG. The native graphics mode makes the drawn pixels real, not blank.
 */
package brirovel.marksix;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.ResultsServer;

/**
 * Starts the app as its user does (README: mvn test -Dtest=StartApp): the replacement results
 * server, the manifest's providers as a device creates them, then MarkSixActivity with its
 * start-up and first reload. Writes target/marksix.png of the screen.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        ResultsServer server = new ResultsServer();
        Device.startProviders();
        MarkSixActivity activity = Robolectric.buildActivity(MarkSixActivity.class).setup().get();
        // Runs at least 5 rounds so an update that begins late is still seen, and at most 100.
        // Each round sleeps 100 ms of real time for background threads, then advances the main
        // looper by the same amount.
        for (int i = 0; i < 100 && (i < 5 || MarkSixActivity.updating); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // A last pause and one second of looper time let layout and images settle before drawing.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's measured size, so setup must have laid the window out
        // first.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative, so target/ is resolved from the working directory the test runs
        // in.
        try (FileOutputStream out = new FileOutputStream("target/marksix.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop();
    }
}
