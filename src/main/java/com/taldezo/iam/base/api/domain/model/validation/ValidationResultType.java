/*
 * Supplies the string id that ValidationErrors uses as a key for message templates.
 */
package com.taldezo.iam.base.api.domain.model.validation;

public interface ValidationResultType {

    String getId();

}
