/*
 * Lists the possible states of a newly registered user, each paired with the display name that
 * getDisplayValue() returns.
 */
package com.taldezo.iam.oauth2.application.configuration.accountregistration;

import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public enum StatusUponCreation implements EnumPropertyTranslator {
    LOGGED_IN("logged-in"),
    LOCKED("locked");

    private final String displayName;

    @Override
    public String getDisplayValue() {
        return displayName;
    }

}
