/*
 * Adds no members to ApplicationExtension and only gives implementations a distinct extension
 * type.
 */
package com.taldezo.iam.oauth2.api.infrastructure;

import com.taldezo.iam.common.api.infrastructure.ApplicationExtension;

public interface OAuth2V3Extension extends ApplicationExtension {
}
