// Stand-in for the Facebook SDK's LikeView (stubs/): a FrameLayout whose first child is a
// LinearLayout holding the LikeButton. Style, position and object are only kept; enabling the
// view enables its button.
package com.facebook.share.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.facebook.share.internal.LikeButton;

public class LikeView extends FrameLayout {

    /**
     * The SDK enum also has BUTTON and BOX_COUNT.
     */
    public enum Style {
        STANDARD
    }

    public enum AuxiliaryViewPosition {
        INLINE
    }

    public enum ObjectType {
        PAGE
    }

    private final LikeButton likeButton;
    private Style likeViewStyle;
    private AuxiliaryViewPosition auxiliaryViewPosition;
    private String objectId;
    private ObjectType objectType;

    public LikeView(Context context) {
        this(context, null);
    }

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        likeButton = new LikeButton(context);
        LinearLayout container = new LinearLayout(context);
        container.addView(likeButton);
        addView(container);
    }

    /**
     * These setters only store their value, while the SDK LikeView redraws its button and social
     * text when the style, position or object changes.
     */
    public void setLikeViewStyle(Style likeViewStyle) {
        this.likeViewStyle = likeViewStyle;
    }

    public void setAuxiliaryViewPosition(AuxiliaryViewPosition auxiliaryViewPosition) {
        this.auxiliaryViewPosition = auxiliaryViewPosition;
    }

    public void setObjectIdAndType(String objectId, ObjectType objectType) {
        this.objectId = objectId;
        this.objectType = objectType;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        likeButton.setEnabled(enabled);
    }
}
