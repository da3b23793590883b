/*
 * The engine redraws through one draw method, which runs when the engine becomes visible, when its
 * surface changes, and from a runnable on the main looper that first raises the picture index. The
 * picture list is read again from disk on every frame, so added or deleted files take effect at
 * the next change. The index is wrapped against the current count before use. Hiding or destroying
 * the engine removes the pending runnable, which ends the cycle.
 */
package info.pelrenor.hdwallpaper.lw;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import info.pelrenor.hdwallpaper.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Live wallpaper showing the pictures saved in the app folder one after another, each scaled to
 * fill the screen, changing every 10 seconds while visible. With nothing saved it stays black.
 */
public class AutoWallpaperService extends WallpaperService {
    /**
     * Milliseconds, the unit Handler.postDelayed takes.
     */
    private static final long INTERVAL = 10000;

    @Override
    public Engine onCreateEngine() {
        return new AutoEngine();
    }

    /**
     * The .jpg/.jpeg/.png files in external storage / app_name, sorted by name.
     */
    private ArrayList<File> savedPictures() {
        ArrayList<File> list = new ArrayList<>();
        // listFiles returns null when the folder is missing or unreadable, which leaves the list
        // empty and the wallpaper black.
        File[] files = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name)).listFiles();
        if (files != null) {
            for (File file : files) {
                // Lower-casing makes the extension test ignore case, so PHOTO.JPG counts too.
                String name = file.getName().toLowerCase();
                if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                    list.add(file);
                }
            }
        }
        // File compares by path name, so each frame walks the same order and the index points at
        // the same picture.
        Collections.sort(list);
        return list;
    }

    /**
     * Package-visible, like drawPicture, so a test can draw on a canvas of its own.
     */
    class AutoEngine extends Engine {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        /**
         * Holds the last onVisibilityChanged value; draw schedules the next picture only while it
         * is true.
         */
        private boolean visible;
        /**
         * Only the runnable raises this, and drawPicture brings it back into range; with 3 files,
         * index 3 becomes 0.
         */
        private int index;

        private final Runnable next = new Runnable() {
            @Override
            public void run() {
                index++;
                draw();
            }
        };

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (visible) {
                // Drawing at once shows the current picture and restarts the wait for the next
                // one.
                draw();
            } else {
                handler.removeCallbacks(next);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // draw also reposts the runnable, so a surface change restarts the 10 second wait.
            draw();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Otherwise the main-looper handler would keep running the runnable after the engine
            // is gone.
            handler.removeCallbacks(next);
        }

        /**
         * Draws the current picture on the surface, then schedules the next one.
         */
        private void draw() {
            SurfaceHolder holder = getSurfaceHolder();
            // lockCanvas can return null; then nothing is drawn, but the timer is still
            // rescheduled below.
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                try {
                    drawPicture(canvas);
                } finally {
                    // Unlocking in finally gives the surface back even if decoding or drawing
                    // throws.
                    holder.unlockCanvasAndPost(canvas);
                }
            }
            // Removing first keeps at most one runnable queued, however often draw is called.
            handler.removeCallbacks(next);
            if (visible) {
                handler.postDelayed(next, INTERVAL);
            }
        }

        /**
         * Black background, then the current picture scaled to fill the canvas (centre-crop).
         */
        void drawPicture(Canvas canvas) {
            canvas.drawColor(Color.BLACK);
            ArrayList<File> files = savedPictures();
            if (files.isEmpty()) {
                return;
            }
            // Wrapping against the fresh count also copes with files deleted since the last frame.
            index = index % files.size();
            // decodeFile returns null for a file it cannot decode; then only the black background
            // shows.
            Bitmap bitmap = BitmapFactory.decodeFile(files.get(index).getAbsolutePath());
            if (bitmap != null) {
                // Taking the larger ratio makes the picture cover both sides; a 1000x500 bitmap on
                // a 1080x1920 canvas gives max(1.08, 3.84) = 3.84, so it becomes 3840x1920.
                float scale = Math.max((float) canvas.getWidth() / bitmap.getWidth(),
                        (float) canvas.getHeight() / bitmap.getHeight());
                Matrix matrix = new Matrix();
                matrix.setScale(scale, scale);
                // Centres the scaled picture; with the numbers above, x is (1080 - 3840) / 2 =
                // -1380, which crops the same amount from each side, and y is 0.
                matrix.postTranslate((canvas.getWidth() - bitmap.getWidth() * scale) / 2,
                        (canvas.getHeight() - bitmap.getHeight() * scale) / 2);
                canvas.drawBitmap(bitmap, matrix, paint);
                // A new bitmap is decoded every frame, so this one is freed as soon as it is
                // drawn.
                bitmap.recycle();
            }
        }
    }
}
