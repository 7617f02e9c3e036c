/*
 * Plays a GIF as a live wallpaper. setWallpaper stores the GIF's path under key "file" in the
 * "gif_wallpaper" preferences and then opens the system chooser on this service. Each engine the
 * system later asks for reads that path back and decodes the file once. While the engine is
 * visible, it redraws a frame about every 40 ms through a handler on the main looper, and it stops
 * when hidden or destroyed.
 */
package com.lantatro.android;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.lantatro.utils.AppConfig;

import java.io.File;

/**
 * A live wallpaper that plays the GIF at AppConfig.gifPath/gifName, over and over. The path is
 * kept in SharedPreferences, so the system can start the wallpaper in a new process.
 */
public class SetGIFAsWallpaperService extends WallpaperService {

    /** Opens the system's live wallpaper chooser on this service. */
    public static void setWallpaper(Context context) {
        context.getSharedPreferences("gif_wallpaper", MODE_PRIVATE).edit()
                .putString("file", new File(AppConfig.gifPath, AppConfig.gifName).getPath()).apply();
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                new ComponentName(context, SetGIFAsWallpaperService.class));
        context.startActivity(intent);
    }

    @Override
    public Engine onCreateEngine() {
        // The engine takes its path only from these preferences. When none was saved, it gets a
        // File for the empty path, and draw() draws nothing whenever the decoded movie is null.
        return new GifEngine(new File(getSharedPreferences("gif_wallpaper", MODE_PRIVATE).getString("file", "")));
    }

    public class GifEngine extends Engine {

        public final File file;
        private final Movie movie;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private boolean visible;
        /**
         * draw() posts this back to the handler, which forms the frame loop.
         */
        private final Runnable drawFrame = new Runnable() {
            @Override
            public void run() {
                draw();
            }
        };

        GifEngine(File file) {
            this.file = file;
            this.movie = Movie.decodeFile(file.getAbsolutePath());
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            // Becoming visible draws at once and restarts the loop. Becoming hidden cancels the
            // pending frame, so nothing is drawn off screen.
            if (visible) draw();
            else handler.removeCallbacks(drawFrame);
        }

        @Override
        public void onDestroy() {
            handler.removeCallbacks(drawFrame);
            super.onDestroy();
        }

        void draw() {
            SurfaceHolder holder = getSurfaceHolder();
            // The canvas is locked only when there is a movie. lockCanvas can also return null,
            // for example before the surface exists, and then the frame is skipped but the loop
            // goes on.
            Canvas canvas = movie == null ? null : holder.lockCanvas();
            if (canvas != null) {
                // A GIF with no timing reports duration 0. Clamping it to 1 avoids a modulo by
                // zero, so such a GIF always shows time 0.
                int duration = Math.max(movie.duration(), 1);
                // Wall-clock time modulo the length picks the frame, so playback loops. With a
                // duration of 1000, a clock ending in ...12345 shows the frame at 345 ms.
                movie.setTime((int) (System.currentTimeMillis() % duration));
                // The larger ratio makes the GIF cover the whole canvas and crops the overflow. A
                // 200x100 GIF on a 1080x1920 canvas gives max(5.4, 19.2) = 19.2.
                float scale = Math.max((float) canvas.getWidth() / movie.width(), (float) canvas.getHeight() / movie.height());
                canvas.scale(scale, scale);
                movie.draw(canvas, 0, 0);
                holder.unlockCanvasAndPost(canvas);
            }
            // Any frame already queued is dropped first, so a draw started by onVisibilityChanged
            // cannot leave two loops running.
            handler.removeCallbacks(drawFrame);
            // A 40 ms delay gives about 25 frames per second.
            if (visible && movie != null) handler.postDelayed(drawFrame, 40);
        }
    }
}
