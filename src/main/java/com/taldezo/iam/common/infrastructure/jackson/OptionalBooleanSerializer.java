/*
 * Serializes OptionalBoolean with three outcomes. An unset value is reported as empty so the
 * property can be dropped, a value set to null writes JSON null, and any other set value writes
 * true or false.
 */
package com.taldezo.iam.common.infrastructure.jackson;

import com.taldezo.iam.base.misc.data.OptionalBoolean;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class OptionalBooleanSerializer extends JsonSerializer<OptionalBoolean> {

    @Override
    public void serialize(OptionalBoolean data, JsonGenerator jsonGen, SerializerProvider provider)
            throws IOException, JsonProcessingException {
        // If serialize is reached for an unset value, nothing is written. isEmpty lets Jackson
        // omit the property under inclusion settings that check emptiness.
        if (data.hasValue()) {
            if (data.value() == null) {
                jsonGen.writeNull();
            } else {
                // The null check above keeps a null Boolean from being unboxed here.
                jsonGen.writeBoolean(data.value());
            }
        }
    }

    @Override
    public boolean isEmpty(SerializerProvider provider, OptionalBoolean value) {
        // Do not serialize if value is not set.
        return !value.hasValue();
    }

    @Override
    public Class<OptionalBoolean> handledType() {
        return OptionalBoolean.class;
    }
}
