/*
 * Returns a StringTransformer logic; it is a different type from the memberless transform-package
 * StringTransformerConfig.
 */
package com.taldezo.iam.common.api.application.configuration.location.transform;

import com.taldezo.iam.common.api.domain.model.location.transform.StringTransformer;

public interface StringTransformerConfig {

	StringTransformer getLogic();

}
