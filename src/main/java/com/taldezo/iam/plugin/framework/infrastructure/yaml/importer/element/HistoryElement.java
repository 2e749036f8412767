/*
 * Holds one history entry of the document metadata, with all three fields required as strings.
 * validate only checks that the datetime text can be parsed.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.element;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.misc.date.Dates;
import com.taldezo.iam.plugin.framework.application.service.ConfigReader;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.Validatable;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import lombok.NonNull;

public record HistoryElement(@NonNull @JsonProperty("datetime") String datetime,
                             @NonNull @JsonProperty("author") String author,
                             @NonNull @JsonProperty("comment") String comment) implements Validatable {

    @Override
    public void validate() throws ConfigReader.ConfigLoaderException {
        // The parse is done only to detect failure. Both exception types are wrapped into a
        // ConfigLoaderException that keeps the original as its cause and names the offending text.
        try {
            parsedDatetime();
        } catch(IllegalArgumentException | ViolationException e) {
            throw new ConfigReader.ConfigLoaderException("Invalid datetime format in history item: %s".formatted(datetime()), e);
        }
    }

    public Date parsedDatetime() {
        return Dates.toDate(datetime());
    }
}
