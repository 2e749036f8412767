/*
 * Memberless supertype extended by StringEncoderConfig, separate from the location-package
 * variant.
 */
package com.taldezo.iam.common.api.application.configuration.transform;

public interface StringTransformerConfig {

}
