// Stand-in for the image-slider library's DefaultSliderView (stubs/): a slide showing just its
// image.
package com.daimajia.slider.library.SliderTypes;

import android.content.Context;

public class DefaultSliderView extends BaseSliderView {

    public DefaultSliderView(Context context) {
        super(context);
    }
}
