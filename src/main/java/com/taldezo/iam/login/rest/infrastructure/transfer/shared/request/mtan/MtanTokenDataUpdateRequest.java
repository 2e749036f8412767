package com.taldezo.iam.login.rest.infrastructure.transfer.shared.request.mtan;

import com.taldezo.iam.base.misc.data.OptionalString;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Builder(toBuilder = true)
@Data
@AllArgsConstructor
@JsonTypeName(MtanTokenDataUpdateRequest.MY_MTAN_TOKEN_UPDATE_TYPE)
@JsonDeserialize(builder = MtanTokenDataUpdateRequest.MtanTokenDataUpdateRequestJsonBuilder.class)
@JsonInclude(JsonInclude.Include.NON_EMPTY) // so that unset @Nullable values are not serialized
public final class MtanTokenDataUpdateRequest {
    public static final String MY_MTAN_TOKEN_UPDATE_TYPE = "my.token.mtan.update";

    @Nullable
    @Schema(type = "string", description = "Optional label of the phone number.", nullable = true)
    private OptionalString label;

    /**
     * Presets label to none, so an instance built without setting a label holds none instead of
     * null.
     */
    private MtanTokenDataUpdateRequest() {
        this.label = OptionalString.none();
    }

    // need to customize the Builder to distinguish somehow between:
    // a) field missing in JSON (due to NON_EMPTY, null values will not be serialized)
    // b) field explicitly set to null OptionalString.none()
    @JsonPOJOBuilder(withPrefix = "") // to use .label(...) instead of .withLabel(...) in build
    public static class MtanTokenDataUpdateRequestJsonBuilder {
        /**
         * Starting from builder() carries the none default into every JSON-built instance.
         */
        private final MtanTokenDataUpdateRequestBuilder builder = builder();

        /**
         * Jackson calls this only when "label" is present in the JSON, including as an explicit
         * null. An absent field keeps the none default.
         */
        public MtanTokenDataUpdateRequestJsonBuilder label(String label) {
            builder.label(OptionalString.of(label));
            return this;
        }

        public MtanTokenDataUpdateRequest build() {
            return builder.build();
        }

        public static MtanTokenDataUpdateRequestJsonBuilder get() {
            return new MtanTokenDataUpdateRequestJsonBuilder();
        }
    }

    /**
     * Derives the builder from a default instance so an unset label stays none rather than null.
     */
    public static MtanTokenDataUpdateRequestBuilder builder() {
        return new MtanTokenDataUpdateRequest().toBuilder();
    }
}
