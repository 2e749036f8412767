/*
 * Common marker type that lets AND, OR and NOT configs hold any device condition.
 */
package com.taldezo.iam.flow.shared.application.configuration.airlock2fa.provider;

public interface Airlock2FADevicePredicateConfig {

}
