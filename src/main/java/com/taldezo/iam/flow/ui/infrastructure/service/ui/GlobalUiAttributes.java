/*
 * Reads the UI tenant id from the user session on each call; the session comes through a provider,
 * so the value reflects the session at call time.
 */
package com.taldezo.iam.flow.ui.infrastructure.service.ui;

import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.flow.shared.domain.model.attributes.UiTenantIdAttribute;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * UI attributes that apply to all pages of the current user session.
 */
public class GlobalUiAttributes {

    private final Provider<Optional<UserSession>> userSession;

    @Inject
    public GlobalUiAttributes(Provider<Optional<UserSession>> userSession) {
        this.userSession = userSession;
    }

    /**
     * @return the UI tenant ID that the tenant ID processor stored in the user session; empty
     * without session or tenant
     */
    public Optional<String> uiTenantId() {
        // Empty when there is no session or the session has no UiTenantIdAttribute. Otherwise the
        // uiTenantId of the stored tenant id is returned.
        return userSession.get()
                .flatMap(session -> session.findUserSessionAttribute(UiTenantIdAttribute.class))
                .map(attribute -> attribute.getTenantId().uiTenantId());
    }
}
