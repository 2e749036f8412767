/*
 * Declares no methods and only publishes the PUSH_LOGIN_KEY constant to implementers.
 */
package com.taldezo.iam.common.api.application.configuration.cronto;

public interface CrontoMessageProviderConfig {

	String PUSH_LOGIN_KEY = "login-id";

}
