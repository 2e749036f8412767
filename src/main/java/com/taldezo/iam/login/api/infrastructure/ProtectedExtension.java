package com.taldezo.iam.login.api.infrastructure;

import com.taldezo.iam.common.api.infrastructure.ApplicationExtension;

/**
 * Application extension of the login app for the 'protected' profile.
 */
public interface ProtectedExtension extends ApplicationExtension {

}
