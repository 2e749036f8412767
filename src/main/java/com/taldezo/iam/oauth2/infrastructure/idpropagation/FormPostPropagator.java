/*
 * Contract for passing form-post parameters on from an OAuth2 flow.
 */
package com.taldezo.iam.oauth2.infrastructure.idpropagation;

import com.taldezo.iam.oauth2.domain.model.FormPostParameters;

public interface FormPostPropagator {

    void propagate(FormPostParameters params);
}
