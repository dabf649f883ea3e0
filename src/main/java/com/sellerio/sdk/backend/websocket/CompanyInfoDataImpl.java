/*
 * Turns a contact branding payload into a company name and two optional colors, parsing each hex
 * color string only when present; the name is copied unchecked.
 */
package com.sellerio.sdk.backend.websocket;

import com.sellerio.sdk.backend.CompanyInfo;
import com.sellerio.sdk.backend.websocket.payload.ContactBranding;
import com.sellerio.sdk.utils.ColorUtils;

public class CompanyInfoDataImpl implements CompanyInfo {

    private String companyName;
    private Integer primaryColor;
    private Integer secondaryColor;

    public CompanyInfoDataImpl(ContactBranding branding) {
        this.companyName = branding.companyName;
        // A null color string stays null; a present one goes through fromHexStringSafe and its
        // result is stored as the Integer color.
        this.primaryColor = branding.primaryColor != null ?
                ColorUtils.fromHexStringSafe(branding.primaryColor) : null;
        this.secondaryColor = branding.secondaryColor != null ?
                ColorUtils.fromHexStringSafe(branding.secondaryColor) : null;
    }

    @Override
    public Integer getPrimaryColor() {
        return primaryColor;
    }

    @Override
    public Integer getSecondaryColor() {
        return secondaryColor;
    }

    @Override
    public String getCompanyName() {
        return companyName;
    }
}
