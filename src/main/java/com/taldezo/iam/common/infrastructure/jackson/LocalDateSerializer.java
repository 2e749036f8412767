/*
 * Jackson serializer that writes LocalDate values as strings formatted by Dates.toString.
 */
package com.taldezo.iam.common.infrastructure.jackson;

import com.taldezo.iam.base.misc.date.Dates;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.LocalDate;

/** Formats a LocalDate in the date format that LocalDateDeserializer reads back. */
public class LocalDateSerializer extends JsonSerializer<LocalDate> {

    @Override
    public void serialize(LocalDate localDate, JsonGenerator gen, SerializerProvider serializerProvider)
            throws IOException {
        gen.writeString(Dates.toString(localDate));
    }

    /**
     * SimpleModule.addSerializer(JsonSerializer) takes the target type from handledType, so
     * without it this serializer could not be registered that way.
     */
    @Override
    public Class<LocalDate> handledType() {
        return LocalDate.class;
    }
}
