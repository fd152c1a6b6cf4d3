// Stand-in for the image-slider library's SliderLayout (stubs/): a FrameLayout with one child
// view per added slide. Transformer, indicator, animation and duration are only kept; slides do
// not move.
package com.daimajia.slider.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;

/**
 * Unlike the library, where slides are pages of a view pager cycled at the set duration, every
 * slide here is a child view stacked in one frame.
 */
public class SliderLayout extends FrameLayout {

    public enum Transformer {
        Accordion
    }

    public enum PresetIndicators {
        Center_Bottom
    }

    private Transformer presetTransformer;
    private PresetIndicators presetIndicator;
    private DescriptionAnimation customAnimation;
    private long duration;

    public SliderLayout(Context context) {
        this(context, null);
    }

    public SliderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addSlider(BaseSliderView slider) {
        addView(slider.getView());
    }

    public void setPresetTransformer(Transformer presetTransformer) {
        this.presetTransformer = presetTransformer;
    }

    public void setPresetIndicator(PresetIndicators presetIndicator) {
        this.presetIndicator = presetIndicator;
    }

    public void setCustomAnimation(DescriptionAnimation customAnimation) {
        this.customAnimation = customAnimation;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
