/*
 * Settings for client-certificate login: a validity-period switch, the username source attribute
 * and an optional cookie prefix.
 */
package com.taldezo.iam.common.domain.model.certificate;

import java.util.Optional;

public record ClientCertificateAuthenticationSettings(
        boolean checkValidityPeriod,
        String providedUsernameAttribute,
        Optional<String> airlockEnvCookiePrefix) {
}
