/*
 * Outgoing avatar whose isXSet flags tell a field left untouched apart from one explicitly set,
 * even to null.
 */
package com.sellerio.sdk.backend;

public interface AvatarDataOut extends AvatarData {

    boolean isImageUrlSet();

    boolean isColorSet();

    boolean isTextSet();


    class Builder {

        /**
         * Each value has its own flag because null is a legal value: setColor(null) leaves color
         * null but makes isColorSet true.
         */
        protected boolean isImageUrlSet;
        protected String imageUrl;

        protected boolean isColorSet;
        protected Integer color;

        protected boolean isTextSet;
        protected String text;

        public Builder setText(String text) {
            this.text = text;
            isTextSet = true;
            return this;
        }

        public Builder setColor(Integer color) {
            this.color = color;
            isColorSet = true;
            return this;
        }

        public Builder setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            isImageUrlSet = true;
            return this;
        }

        /**
         * The built object reads this builder live, so setters called after build change what it
         * returns.
         */
        public AvatarDataOut build() {
            return new AvatarDataOutImpl(this);
        }
    }
}
