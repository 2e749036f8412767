/*
 * Empty interface that declares no members and serves only as a type.
 */
package com.taldezo.iam.common.api.application.configuration.identity;

public interface IdentityGeneratorConfig {

}
