/*
 * Empty interface with no members; it declares no configuration methods.
 */
package com.taldezo.iam.publicselfservice.api.application.configuration;

public interface PublicSelfServiceRestrictionConfig {
}
