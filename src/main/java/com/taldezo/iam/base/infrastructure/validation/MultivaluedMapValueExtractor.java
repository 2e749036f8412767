/*
 * Value extractor for constraints on a MultivaluedMap's value type argument. Each key's value list
 * is flattened and every element is validated on its own under "<map value>" with its map key, so
 * a key holding three values yields three checks.
 */
package com.taldezo.iam.base.infrastructure.validation;

import jakarta.validation.valueextraction.ExtractedValue;
import jakarta.validation.valueextraction.ValueExtractor;
import jakarta.ws.rs.core.MultivaluedMap;

import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public final class MultivaluedMapValueExtractor implements ValueExtractor<MultivaluedMap<?, @ExtractedValue ?>> {

    @Override
    public void extractValues(MultivaluedMap<?, ?> originalValue, ValueReceiver receiver) {
        for (Map.Entry<?, ?> entry : originalValue.entrySet()) {
            for (Object value : (List) entry.getValue()) {
                receiver.keyedValue("<map value>", entry.getKey(), value);
            }
        }
    }

}
