package com.taldezo.iam.login.health.rest.infrastructure;

import com.taldezo.iam.common.api.infrastructure.ApplicationExtension;

/**
 * SPI interface used to contribute to the Login Health REST application.
 */
public interface LoginHealthExtension extends ApplicationExtension {

}
