// Stand-in for the image-slider library's BaseSliderView (stubs/): one slide. Its view is an
// ImageView whose content description is the image URL; no image is fetched.
package com.daimajia.slider.library.SliderTypes;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public abstract class BaseSliderView {

    public enum ScaleType {
        Fit
    }

    private final Context context;
    private final Bundle bundle = new Bundle();
    private String url;
    private ScaleType scaleType;

    protected BaseSliderView(Context context) {
        this.context = context;
    }

    public BaseSliderView image(String url) {
        this.url = url;
        return this;
    }

    public BaseSliderView setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        return this;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public View getView() {
        ImageView view = new ImageView(context);
        view.setContentDescription(url);
        if (scaleType == ScaleType.Fit) {
            view.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        return view;
    }
}
