/*
 * Jackson deserializer that takes the current token's text and converts it to a LocalDate through
 * Dates.toLocalDate.
 */
package com.taldezo.iam.common.infrastructure.jackson;

import com.taldezo.iam.base.misc.date.Dates;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.LocalDate;

public class LocalDateDeserializer extends JsonDeserializer<LocalDate> {

    @Override
    public Class<LocalDate> handledType() {
        return LocalDate.class;
    }

    @Override
    public LocalDate deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws IOException, JsonProcessingException {
        // The accepted date format, and the outcome for text that does not match it, come from
        // Dates.toLocalDate.
        return Dates.toLocalDate(jsonParser.getText());
    }
}
