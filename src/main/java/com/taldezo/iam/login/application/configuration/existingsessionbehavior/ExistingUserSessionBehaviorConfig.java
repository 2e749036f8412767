/*
 * Marker interface with no methods that groups the existing-session behavior settings.
 */
package com.taldezo.iam.login.application.configuration.existingsessionbehavior;

public interface ExistingUserSessionBehaviorConfig {

}
