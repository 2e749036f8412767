/*
 * Maps one source value to a result that may replace, stop or veto.
 */
package com.taldezo.iam.common.api.domain.model.location.transform;

public interface Transformer<T> {

    TransformationResult<T> transform(T source);

}
