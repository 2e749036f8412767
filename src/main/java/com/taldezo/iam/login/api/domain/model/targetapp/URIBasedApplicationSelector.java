package com.taldezo.iam.login.api.domain.model.targetapp;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.login.api.application.configuration.targetapp.URIBasedApplicationSelectorConfig;
import com.taldezo.iam.login.api.domain.model.location.ForwardLocation;

/**
 * Selects an application if it can handle the related URI.
 *
 * @see URIBasedApplicationSelectorConfig
 */
@LogicForConfig(URIBasedApplicationSelectorConfig.class)
public interface URIBasedApplicationSelector {

    /**
     * Logic for deciding if the current application is selected for the current URI.
     *
     * @param forwardLocation
     *            location with the URI
     * @return true if application can handle it, false if not.
     */
    boolean isSelected(ForwardLocation forwardLocation);

}
