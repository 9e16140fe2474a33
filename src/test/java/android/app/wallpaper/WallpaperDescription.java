package android.app.wallpaper;

import android.graphics.Rect;
import android.util.SparseArray;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this Android 16 class, which SDK 35's jar
 * lacks, so WallpaperManager fails to load there. Only what the shadow calls.
 */
public final class WallpaperDescription {
    public SparseArray<Rect> getCropHints() {
        return new SparseArray<>();
    }
}
