/*
 * Jackson deserializer that takes the current token's text and hands it to Dates.toDate to produce
 * a java.util.Date. handledType tells Jackson which type it serves when it is added to a module.
 */
package com.taldezo.iam.common.infrastructure.jackson;

import com.taldezo.iam.base.misc.date.Dates;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Date;

public class IamDateDeserializer extends JsonDeserializer<Date> {

    @Override
    public Class<Date> handledType() {
        return Date.class;
    }

    @Override
    public Date deserialize(JsonParser parser, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {
        // The accepted text format, and what happens on malformed input, are decided by
        // Dates.toDate.
        return Dates.toDate(parser.getText());
    }
}
