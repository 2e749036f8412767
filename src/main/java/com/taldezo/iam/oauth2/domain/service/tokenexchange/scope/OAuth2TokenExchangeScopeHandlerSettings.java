/*
 * One flag, read by the scope handler: whether an empty granted-scope set is accepted.
 */
package com.taldezo.iam.oauth2.domain.service.tokenexchange.scope;

import lombok.Builder;

@Builder
public record OAuth2TokenExchangeScopeHandlerSettings(boolean emptyScopeAllowed) {}
