/*
 * Stand-in for the PhotoView library's zoomable image view (com.github.chrisbanes.photoview),
 * which is not served here. It shows the image as a plain image view, without zoom; it has the
 * library's constructors and nothing more, since the app only sets images on it.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public PhotoView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }
}
