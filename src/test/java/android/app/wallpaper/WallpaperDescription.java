// Host fix, not app code: Robolectric 4.18.1's wallpaper shadow names this Android 16 class, which
// the SDK 35 that the app runs on lacks, so WallpaperManager can't load there. This empty class lets
// the shadow load; only the member that the shadow calls is here, and on SDK 35 nothing calls it.
package android.app.wallpaper;

import android.util.SparseArray;

/**
 * Declared in android.app.wallpaper under this exact name, so the shadow's reference resolves when
 * the class loads on the test classpath.
 */
public final class WallpaperDescription {

    /**
     * The signature must match what the shadow links against; the body only has to compile.
     */
    public SparseArray<?> getCropHints() {
        return null;
    }
}
