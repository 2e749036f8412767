/*
 * Immutable Lombok value holding a single debug flag with getter.
 */
package com.taldezo.iam.authentication.application.settings;

import lombok.Value;

@Value
public class OpenIdConnectSessionManagementSettings {
	boolean debug;

}
