/*
 * Immutable Lombok value holding a list of SSO parameter names.
 */
package com.taldezo.iam.authentication.application.settings;

import lombok.Value;

import java.util.List;

@Value
public class AccessSettings {

	List<String> ssoParameterNames;
}
