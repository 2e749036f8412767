/*
 * Writes an Instant as a JSON string by placing it in a zone and formatting the resulting
 * ZonedDateTime with Dates.toString.
 */
package com.taldezo.iam.common.infrastructure.jackson;

import com.taldezo.iam.base.misc.date.Dates;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/** Formats an Instant as a date-time string in the current JVM's default timezone. */
public class InstantSerializer extends JsonSerializer<Instant> {

    @Override
    public void serialize(
            Instant instant, JsonGenerator gen, SerializerProvider serializerProvider)
            throws IOException {
        // Output depends on host configuration. The same instant yields different local times on a
        // server whose default zone is UTC and on one set to another offset.
        ZonedDateTime zonedDateTime = instant.atZone(ZoneId.systemDefault());
        gen.writeString(Dates.toString(zonedDateTime));
    }

    @Override
    public Class<Instant> handledType() {
        // Lets Jackson know which type this serializer serves when it is added to a module.
        return Instant.class;
    }
}
