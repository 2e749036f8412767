/*
 * Step result data whose payload is a collection of elements of type E.
 */
package com.taldezo.iam.flow.api.domain.model.step;

import java.util.Collection;

public interface StepResultDataCollection<E> extends StepResultData {

    Collection<E> getElements();
}
