/*
 * Specializes the generic transformer to strings and is annotated with LogicForConfig, naming
 * StringTransformerConfig as its configuration class.
 */
package com.taldezo.iam.common.api.domain.model.location.transform;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.application.configuration.location.transform.StringTransformerConfig;

@LogicForConfig(StringTransformerConfig.class)
public interface StringTransformer extends Transformer<String> {

}
