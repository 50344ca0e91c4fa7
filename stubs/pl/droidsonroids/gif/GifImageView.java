// Stand-in for android-gif-drawable's pl.droidsonroids.gif.GifImageView: an ImageView that the layouts declare and
// the app gives a GifDrawable.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    /**
     * Here attrs go only to ImageView, unlike the library's view, which also turns a GIF src into
     * a GifDrawable.
     */
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
