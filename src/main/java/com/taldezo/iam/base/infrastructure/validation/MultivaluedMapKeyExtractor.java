/*
 * Value extractor that lets constraints on a MultivaluedMap's key type argument be checked against
 * each key, reported under the node name "<map key>" with the key itself.
 */
package com.taldezo.iam.base.infrastructure.validation;

import jakarta.validation.valueextraction.ExtractedValue;
import jakarta.validation.valueextraction.ValueExtractor;
import jakarta.ws.rs.core.MultivaluedMap;

@SuppressWarnings("rawtypes")
public final class MultivaluedMapKeyExtractor implements ValueExtractor<MultivaluedMap<@ExtractedValue ?, ?>> {

    @Override
    public void extractValues(MultivaluedMap<?, ?> originalValue, ValueReceiver receiver) {
        for (Object key : originalValue.keySet()) {
            receiver.keyedValue("<map key>", key, key);
        }
    }

}
