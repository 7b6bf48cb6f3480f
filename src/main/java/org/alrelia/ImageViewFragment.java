/*
 * Displays one zoomable image page. setArguments copies the main URL, thumbnail URL and position
 * into fields. onCreateView then loads the image with Glide, showing a 300x300 thumbnail request
 * first and a progress bar while loading. The view's id is set to the page position so
 * ImageViewActivity can find this image to save or share it.
 */
package org.alrelia;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.github.chrisbanes.photoview.PhotoView;

import org.alrelia.ui.GlideApp;

public class ImageViewFragment extends Fragment {

    private String imgUrl, thumbUrl;
    private int imgPos;

    public ImageViewFragment() {
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Values are copied into fields here, and onCreateView reads the fields rather than the
        // bundle.
        imgUrl = args.getString("img_url");
        thumbUrl = args.getString("thumb_url");
        // A missing thumbnail falls back to the main URL, so the thumbnail request always has a
        // source when the main URL exists.
        if(thumbUrl == null)
            thumbUrl = imgUrl;
        imgPos = args.getInt("img_pos");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_view_fragment, container, false);

        final PhotoView photoView = view.findViewById(R.id.photo_view);
        photoView.setImageDrawable(null); // clear any previous image
        // The id equals the page position, which is how the activity's save and share actions
        // locate this image.
        photoView.setId(imgPos);
        try{
            // With no URL nothing is loaded, and the progress bar keeps the visibility the layout
            // gives it.
            if(imgUrl != null && !imgUrl.isEmpty()){
                final ProgressBar loadingBlock = view.findViewById(R.id.image_load_progress);

                // The thumbnail request is sized to 300x300 and shows until the full image
                // replaces it.
                GlideApp.with(this)
                        .load(imgUrl)
                        .thumbnail(GlideApp.with(this).asDrawable().override(300, 300).load(thumbUrl))
                        .into(new DrawableImageViewTarget(photoView) {
                            @Override
                            public void onLoadStarted(@Nullable Drawable placeholder) {
                                super.onLoadStarted(placeholder);
                                loadingBlock.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                // On failure the image and spinner are both hidden, leaving an
                                // empty page.
                                photoView.setVisibility(View.GONE);
                                loadingBlock.setVisibility(View.GONE);
                            }

                            @Override
                            public void onResourceReady(@NonNull Drawable resource,
                                        @Nullable Transition<? super Drawable> transition) {
                                // Makes the view visible again if a failure callback on this
                                // target hid it earlier.
                                if (photoView.getVisibility() == View.GONE) {
                                    photoView.setVisibility(View.VISIBLE);
                                }

                                photoView.setImageDrawable(resource);
                                // The first ready resource can be the thumbnail, so the spinner
                                // may disappear before the full image arrives.
                                loadingBlock.setVisibility(View.GONE);
                            }
                        });


            }
        } catch (NullPointerException e){
            e.printStackTrace();
        }

        return view;
    }
}
