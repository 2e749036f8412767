package com.taldezo.iam.admin.health.infrastructure;

import com.taldezo.iam.common.api.infrastructure.ApplicationExtension;

/**
 * SPI to configure Adminapp REST application with admin health components.
 */
public interface AdminHealthExtension extends ApplicationExtension {
}
