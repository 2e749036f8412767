package com.taldezo.iam.oauth2.domain.model.settings;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.acr.AcrToApplicationId;

import java.util.List;

/**
 * Per-client ACR mappings. When the list is not empty, they are tried before the mappings
 * configured in OAuth2ApplicationFlowSelectionSettings.
 */
public interface AcrToApplicationIdMappingsProvider {

    /**
     * May return an empty {@link List} but never returns {@code null}.
     */
    List<AcrToApplicationId> provideAcrToApplicationIdMappings(OAuth2ClientId clientId);

}
