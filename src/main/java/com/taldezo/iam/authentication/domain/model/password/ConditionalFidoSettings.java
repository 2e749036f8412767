package com.taldezo.iam.authentication.domain.model.password;

import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;

import java.util.List;

import lombok.Builder;

/**
 * A value object holding the conditional fido settings.
 *
 * @param defaultAuthMethod     the primary authentication method to perform
 * @param primaryTagsOnSuccess  the tags to add to the session when primary authentication succeeded
 * @param tagsOnFidoAuthSuccess the tags to add to the session when FIDO authentication succeeded
 */
@Builder
public record ConditionalFidoSettings(AuthenticationMethod defaultAuthMethod,
                                      List<TagConfig> primaryTagsOnSuccess, List<TagConfig> tagsOnFidoAuthSuccess) {

}
