/*
 * Chat changes built through Builder; the name is not checked, so build() accepts a null name.
 */
package com.sellerio.sdk.backend;

public interface ChatCustomizations {

    String getName();


    class Builder {

        protected String name;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public ChatCustomizations build() {
            return new ChatCustomizationsImpl(this);
        }
    }
}
