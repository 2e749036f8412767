package com.taldezo.iam.publicselfservice.api.infrastructure;

import com.taldezo.iam.common.api.infrastructure.ApplicationExtension;

/**
 * Not an actual extension - marker interface to differentiate this module from other applications
 */
public interface PublicSelfServiceExtension extends ApplicationExtension {
}
