package com.taldezo.iam.login.api.domain.model.location.propagate;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.login.api.application.configuration.location.propagate.URIPropagationConfig;

import java.net.URI;

/**
 * Handles and propagates a URI.
 *
 * @see URIPropagationConfig
 */
@LogicForConfig(URIPropagationConfig.class)
public interface URIPropagation {

    /**
     * Propagates the given URI.
     *
     * @param uri
     *            which should be used for propagation.
     */
    void propagate(URI uri);

}
