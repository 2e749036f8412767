/*
 * String transformer whose apply step passes null straight through and otherwise delegates to
 * encodeString. It is bound to StringEncoderConfig through LogicForConfig.
 */
package com.taldezo.iam.common.api.domain.model.encoder;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.application.configuration.encoder.StringEncoderConfig;
import com.taldezo.iam.common.api.domain.model.transform.StringTransformer;

@LogicForConfig(StringEncoderConfig.class)
public interface StringEncoder extends StringTransformer {

  /** Encode the given string. */
  String encodeString(String s);

  @Override
  default String apply(final String s) {
    // This null check means encodeString implementations never receive null and need no null
    // handling.
    if (s == null) {
      return null;
    }

    return encodeString(s);
  }
}
