// Stand-in for the Facebook SDK's SharePhoto (stubs/): one photo to share, with its caption and
// image URL (the bitmap is kept but never uploaded).
package com.facebook.share.model;

import android.graphics.Bitmap;
import android.net.Uri;

public final class SharePhoto {

    private final Bitmap bitmap;
    private final String caption;
    private final Uri imageUrl;

    private SharePhoto(Builder builder) {
        this.bitmap = builder.bitmap;
        this.caption = builder.caption;
        this.imageUrl = builder.imageUrl;
    }

    public String getCaption() {
        return caption;
    }

    public Uri getImageUrl() {
        return imageUrl;
    }

    public static class Builder {
        private Bitmap bitmap;
        private String caption;
        private Uri imageUrl;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public Builder setCaption(String caption) {
            this.caption = caption;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(this);
        }
    }
}
