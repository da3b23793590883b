package info.pelrenor.hdwallpaper.lw;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import info.pelrenor.hdwallpaper.Backend;
import info.pelrenor.hdwallpaper.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoWallpaperServiceTest {

    @BeforeClass
    public static void startBackend() {
        Backend.start();
    }

    /** The centre pixel the engine draws on a fresh canvas. */
    private static int draw(AutoWallpaperService.AutoEngine engine) {
        Bitmap screen = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.WHITE);
        engine.drawPicture(new Canvas(screen));
        return screen.getPixel(20, 30);
    }

    private static void save(File folder, String name, int color) throws Exception {
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * A plain background with nothing saved; then the saved pictures (downloads are
     * hd_<name>) in turn, the next one after the interval while visible, none while hidden.
     */
    @Test
    public void engineDrawsSavedPicturesInTurn() throws Exception {
        AutoWallpaperService service = Robolectric.setupService(AutoWallpaperService.class);
        AutoWallpaperService.AutoEngine engine = (AutoWallpaperService.AutoEngine) service.onCreateEngine();
        assertEquals(Color.BLACK, draw(engine));

        File folder = new File(Environment.getExternalStorageDirectory(), service.getString(R.string.app_name));
        folder.mkdirs();
        save(folder, "hd_a.png", Color.RED);
        save(folder, "hd_b.png", Color.BLUE);
        new File(folder, "notes.txt").createNewFile();
        assertEquals(Color.RED, draw(engine));

        engine.onVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Color.BLUE, draw(engine));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Color.RED, draw(engine));

        engine.onVisibilityChanged(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Color.RED, draw(engine));
    }
}
