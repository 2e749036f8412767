/*
 * Empty interface with no members, usable only as a type.
 */
package com.taldezo.iam.common.api.application.configuration.state;

public interface StateRepositoryConfig {

}
