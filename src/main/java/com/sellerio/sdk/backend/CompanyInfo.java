/*
 * Company name plus primary and secondary colors, boxed so either may be null.
 */
package com.sellerio.sdk.backend;

public interface CompanyInfo {

    String getCompanyName();

    Integer getPrimaryColor();

    Integer getSecondaryColor();
}
