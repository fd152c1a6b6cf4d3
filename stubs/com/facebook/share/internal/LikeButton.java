// Stand-in for the Facebook SDK's LikeButton (stubs/): the button inside a LikeView; each click
// toggles its selected state between liked and not liked.
package com.facebook.share.internal;

import android.content.Context;
import android.widget.Button;

public class LikeButton extends Button {

    public LikeButton(Context context) {
        super(context);
        setText("Like");
    }

    @Override
    public boolean performClick() {
        setSelected(!isSelected());
        setText(isSelected() ? "Liked" : "Like");
        return super.performClick();
    }
}
