// Stand-in for the image-slider library's DescriptionAnimation (stubs/): the slide animation
// handed to SliderLayout.setCustomAnimation; it only names the choice, as slides do not move.
package com.daimajia.slider.library.Animations;

public class DescriptionAnimation {
}
