package com.taldezo.iam.authentication.api.infrastructure;

import com.taldezo.iam.common.api.infrastructure.ApplicationExtension;

/**
 * An ApplicationExtension to be implemented by the Authentication solution as an integration point for other solutions.
 */
public interface AuthenticationExtension extends ApplicationExtension {
}
