// Stand-in for android-gif-drawable's pl.droidsonroids.gif.GifDrawable, whose decoder is a native library built only
// for Android devices. This one shows the GIF asset's first frame, decoded with android.graphics.BitmapFactory.
package pl.droidsonroids.gif;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends BitmapDrawable {

    public GifDrawable(AssetManager assets, String assetName) throws IOException {
        super(null, firstFrame(assets, assetName));
    }

    private static Bitmap firstFrame(AssetManager assets, String assetName) throws IOException {
        try (InputStream in = assets.open(assetName)) {
            Bitmap frame = BitmapFactory.decodeStream(in);
            if (frame == null) {
                throw new IOException("Cannot decode " + assetName);
            }
            return frame;
        }
    }
}
