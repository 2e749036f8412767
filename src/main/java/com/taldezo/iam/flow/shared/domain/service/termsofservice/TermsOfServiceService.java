/*
 * Defines the domain operations over configured terms of service: checking for open ones, listing
 * them, and accepting them by tag.
 */
package com.taldezo.iam.flow.shared.domain.service.termsofservice;

import com.taldezo.iam.common.application.configuration.termsofservice.TermsOfServiceConfig;
import com.taldezo.iam.common.domain.model.termsofservice.TermsOfServiceTag;

import java.util.List;
import java.util.Set;

/** Represents the domain service handling {@link TermsOfServiceConfig}. */
public interface TermsOfServiceService {

    /**
     * Whether at least one terms-of-service configuration is still open, as listed by getAllOpen.
     */
    boolean hasOpen();

    List<TermsOfServiceConfig> getAllOpen();

    /**
     * Accepts the terms of service identified by the given tags.
     */
    void accept(Set<TermsOfServiceTag> tags);
}
