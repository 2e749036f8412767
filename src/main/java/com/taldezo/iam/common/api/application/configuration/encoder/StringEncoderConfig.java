/*
 * Marker subtype of the transform-package StringTransformerConfig, adding no members of its own.
 */
package com.taldezo.iam.common.api.application.configuration.encoder;

import com.taldezo.iam.common.api.application.configuration.transform.StringTransformerConfig;

public interface StringEncoderConfig extends StringTransformerConfig {

}
