package com.taldezo.iam.techclientreg.domain.model.registration;

import com.taldezo.iam.techclientreg.api.domain.service.oauth2.OAuth2ClientMetadataProcessor;

/**
 * Processor for OAuth2 dynamic client registration grant types.
 */
public interface GrantProcessor extends OAuth2ClientMetadataProcessor {}
