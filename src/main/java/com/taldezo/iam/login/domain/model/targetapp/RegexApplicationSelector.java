/*
 * Selects a target application when the forward location's full URI string matches the regular
 * expression held in the injected configuration, checked on each call.
 */
package com.taldezo.iam.login.domain.model.targetapp;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.login.api.domain.model.location.ForwardLocation;
import com.taldezo.iam.login.api.domain.model.targetapp.URIBasedApplicationSelector;
import com.taldezo.iam.login.application.configuration.targetapp.RegexApplicationSelectorConfig;

import jakarta.inject.Inject;

@LogicForConfig(RegexApplicationSelectorConfig.class)
public final class RegexApplicationSelector implements URIBasedApplicationSelector {

    private final RegexApplicationSelectorConfig config;

    @Inject
    public RegexApplicationSelector(RegexApplicationSelectorConfig config) {
        this.config = config;
    }

    @Override
    public boolean isSelected(ForwardLocation location) {
        // matches() needs the whole URI string to match, so the pattern "/app" against the
        // location "/app/x" gives false.
        return config.getUriPattern().matcher(location.value().toString()).matches();
    }
}
