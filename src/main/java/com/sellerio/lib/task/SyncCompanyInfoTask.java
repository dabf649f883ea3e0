/*
 * Fetches company info from the chat manager, compares its name and two colors with the session's
 * AppSettings, writes back what changed and posts a SettingsChangedEvent with one flag per change.
 * Communication errors retry with the flag true.
 */
package com.sellerio.lib.task;

import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.AppSettings;
import com.sellerio.lib.model.SettingsChangedEvent;
import com.sellerio.lib.util.MainThread;
import com.sellerio.sdk.utils.ObjectUtils;
import com.sellerio.lib.util.ValueHolder;
import com.sellerio.sdk.backend.CompanyInfo;
import com.sellerio.sdk.backend.exception.CommunicationException;
import com.sellerio.sdk.backend.exception.RequestException;
import com.sellerio.sdk.backend.exception.StatusException;

public class SyncCompanyInfoTask extends BaseJob {
    public SyncCompanyInfoTask() {
    }

    @Override
    public <TResult> TResult accept(JobVisitor<TResult> visitor) {
        return visitor.visit(this);
    }

    @Override
    protected void execute() {
        try {
            applyCompanyInfo();

            completeSafely();
        } catch (RequestException e) {
            completeWithRetry(e instanceof CommunicationException);
        }
    }

    private void applyCompanyInfo() throws RequestException {
        CoreManager core = CoreManager.getInstance();

        AppSettings settings = core.requireSession().getSettings();

        ValueHolder<String> companyName;
        Integer primaryColor;
        Integer secondaryColor;

        try {
            CompanyInfo info = core.getChatManager().getCompanyInfo();

            companyName = new ValueHolder<>(info.getCompanyName());
            primaryColor = info.getPrimaryColor();
            secondaryColor = info.getSecondaryColor();
        } catch (StatusException e) {
            // NOT_FOUND clears all three values and holds a null name. Another status retries
            // without changes when a name is already stored; with none stored, the name becomes an
            // empty holder and both colors null.
            if (e.getStatus() == StatusException.Status.NOT_FOUND) {
                companyName = new ValueHolder<>(null);
                primaryColor = null;
                secondaryColor = null;
            } else if (settings.getCompanyName() != null) {
                completeWithRetry(false);
                return;
            } else {
                // empty holder: the name is not known yet
                companyName = new ValueHolder<>();
                primaryColor = null;
                secondaryColor = null;
            }
        } catch (CommunicationException e) {
            // Returns before any setting is compared or written.
            completeWithRetry(true);
            return;
        }

        boolean main = false;
        boolean secondary = false;
        boolean name = false;

        // Each value is written only when it differs from the stored one, and the matching flag
        // records that change.
        if (!ObjectUtils.equals(companyName, settings.getCompanyName())) {
            settings.setCompanyName(companyName);
            name = true;
        }

        if (!ObjectUtils.equals(primaryColor, settings.getPrimaryColor())) {
            settings.setPrimaryColor(primaryColor);
            secondary = true;
        }

        if (!ObjectUtils.equals(secondaryColor, settings.getSecondaryColor())) {
            settings.setSecondaryColor(secondaryColor);
            main = true;
        }

        // The flag set by a primary color change goes in the second position and the one set by a
        // secondary color change in the third.
        SettingsChangedEvent event = new SettingsChangedEvent(name, secondary, main);
        // Posted even when nothing changed, with all three flags false.
        MainThread.postEvent(event);
    }
}
