// Stand-in for the Facebook SDK's ShareLinkContent (stubs/): a link to share, with an optional
// image and description.
package com.facebook.share.model;

import android.net.Uri;

/**
 * The SDK class extends ShareContent and also carries a hashtag, place and ref; this stub holds
 * only these three values.
 */
public final class ShareLinkContent {

    private final Uri contentUrl;
    private final Uri imageUrl;
    private final String contentDescription;

    private ShareLinkContent(Builder builder) {
        this.contentUrl = builder.contentUrl;
        this.imageUrl = builder.imageUrl;
        this.contentDescription = builder.contentDescription;
    }

    public Uri getContentUrl() {
        return contentUrl;
    }

    public Uri getImageUrl() {
        return imageUrl;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public static class Builder {
        private Uri contentUrl;
        private Uri imageUrl;
        private String contentDescription;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            this.contentDescription = contentDescription;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
