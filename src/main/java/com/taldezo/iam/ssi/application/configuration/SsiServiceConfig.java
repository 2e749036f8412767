/*
 * Member-less marker interface; implementing it requires no methods.
 */
package com.taldezo.iam.ssi.application.configuration;

public interface SsiServiceConfig {
}
