package com.taldezo.iam.authentication.infrastructure.service.ui;

import com.taldezo.iam.flow.ui.infrastructure.service.OnLogout;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import java.util.Optional;

/**
 * Default logout behaviour: shows the logout confirmation page without a redirect target.
 */
public final class DefaultShowLogoutDisclaimerPage implements OnLogout {

    @NotNull
    private final Optional<String> uiTenantId;

    /**
     * A null tenant becomes an empty Optional, so getUiTenantId never returns null.
     */
    private DefaultShowLogoutDisclaimerPage(@Nullable final String uiTenantId) {
        this.uiTenantId = Optional.ofNullable(uiTenantId);
    }

    /**
     * @param uiTenantId uiTenantId
     * @return a {@link DefaultShowLogoutDisclaimerPage} instance
     */
    public static DefaultShowLogoutDisclaimerPage defaultShowLogoutDisclaimerPage(final String uiTenantId) {
        return new DefaultShowLogoutDisclaimerPage(uiTenantId);
    }

    /**
     * @return a {@link DefaultShowLogoutDisclaimerPage} instance
     */
    public static DefaultShowLogoutDisclaimerPage defaultShowLogoutDisclaimerPage() {
        return new DefaultShowLogoutDisclaimerPage(null);
    }

    /**
     * @return {@link OnLogoutType#SHOW_LOGOUT_CONFIRMATION}
     */
    @Override
    public OnLogout.OnLogoutType getType() {
        return OnLogoutType.SHOW_LOGOUT_CONFIRMATION;
    }

    /**
     * @return null
     */
    @Override
    public String getTarget() {
        // No redirect target: the confirmation page is shown instead, so callers of getTarget must
        // accept null.
        return null;
    }

    @Override
    public Optional<String> getUiTenantId() {
        return uiTenantId;
    }
}
