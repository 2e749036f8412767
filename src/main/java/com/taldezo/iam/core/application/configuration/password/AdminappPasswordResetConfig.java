/*
 * Configuration contract with one getter returning the AdminappPasswordResetService used for
 * password resets.
 */
package com.taldezo.iam.core.application.configuration.password;

import com.taldezo.iam.core.domain.service.password.AdminappPasswordResetService;

public interface AdminappPasswordResetConfig {

    AdminappPasswordResetService getService();
}
