/*
 * Holds the username that static request authentication reports for every request.
 */
package com.taldezo.iam.common.domain.model.credential;

import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;

public record StaticRequestAuthenticationSettings(ProvidedUsername providedUsername) {
}
