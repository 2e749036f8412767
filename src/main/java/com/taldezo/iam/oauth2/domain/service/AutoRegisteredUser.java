package com.taldezo.iam.oauth2.domain.service;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.login.api.domain.model.oauth2.OAuth2Credential;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Auto registered user is user freshly registered from new username - when oauth2 account linking active.
 */
@SuppressFBWarnings(justification = "generated code")
@Getter
@EqualsAndHashCode
@ToString
@Builder
public final class AutoRegisteredUser {
    /**
     * The user is only built in memory. It is stored later by
     * OAuth2AccountRegistrationService.persistAndLinkAutoRegisteredUser.
     */
    private final PersistentUser persistentUser;
    private final OAuth2Credential credential;
}
