package com.taldezo.iam.admin.application.configuration;

import com.taldezo.iam.core.misc.authorization.AccessController;

/**
 * Supplies the admin application's access controller, and receives the recovery-mode flag through
 * a separate setter.
 */
public interface AdminappAccessControllerConfig {
    AccessController getAccessController();

    public void setRecoveryMode(boolean recoveryMode);
}
