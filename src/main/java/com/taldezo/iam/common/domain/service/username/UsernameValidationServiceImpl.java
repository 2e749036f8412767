/*
 * Validates usernames against the regex held in the injected filter settings, and exposes that
 * same regex as validation info.
 */
package com.taldezo.iam.common.domain.service.username;

import com.taldezo.iam.base.api.domain.model.validation.info.RegexValidationInfo;
import com.taldezo.iam.base.api.domain.model.validation.info.ValidationInfo;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

public final class UsernameValidationServiceImpl implements UsernameValidationService {

    /**
     * The settings are read through a provider on each call rather than captured once, so later
     * changes to the bound settings take effect here.
     */
    private final Provider<UsernameFilterSettings> settings;

    /**
     * Create a new UsernameValidationServiceImpl.
     *
     * @param settings a provider for the username filter settings
     */
    @Inject
    public UsernameValidationServiceImpl(Provider<UsernameFilterSettings> settings) {
        this.settings = settings;
    }

    @Override
    public boolean isValid(ProvidedUsername username) {
        return settings.get().pattern().matcher(username.getValue()).matches();
    }

    @Override
    public ValidationInfo getValidationInfo() {
        // Describes the same pattern that isValid uses.
        return RegexValidationInfo.create(settings.get().pattern());
    }
}
