/*
 * Holds a partial update of an mTAN token, wrapping phone number, flash and label so that an unset
 * field can be told apart from a supplied one. The Lombok builder is seeded from the private
 * constructor's all-none() instance. JSON is read through the nested builder, which wraps only the
 * properties present in the input, so any field missing from the JSON stays none().
 */
package com.taldezo.iam.admin.infrastructure.transfer.request.user.tokens;

import com.taldezo.iam.base.misc.data.OptionalBoolean;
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

/**
 * The constant gives the type id Jackson uses for this class when polymorphic type information is
 * written or read.
 */
@JsonTypeName(MtanTokenUpdateRequest.MTAN_TOKEN_UPDATE_TYPE)
@Data
@Builder(toBuilder = true)
@AllArgsConstructor
@JsonDeserialize(builder = MtanTokenUpdateRequest.MtanTokenUpdateRequestJsonBuilder.class)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public final class MtanTokenUpdateRequest {

    public static final String MTAN_TOKEN_UPDATE_TYPE = "user.token.mtan.update";

    /**
     * The updated phone number. Defaults to {@link OptionalString#none()}.
     */
    @Schema(type = "string", description = "The phone number of the new mTAN token.", nullable = true)
    private @Nullable OptionalString phoneNumber;
    /**
     * The flash preference of the mTAN token. Defaults to {@link OptionalBoolean#none()}.
     */
    @Schema(type = "boolean", description = "Whether or not the mTAN token should use flash messages. "
            + "If not set, the server will determine an ideal value for the token. "
            + "The value is ignored if the token does not support the configuration of flash preferences.", nullable = true)
    private @Nullable OptionalBoolean flash;
    /**
     * The label of the mTAN token. Defaults to {@link OptionalString#none()}.
     */
    @Schema(type = "string", description = "The label associated with an mTAN token. Can be used to distinguish multiple"
            + " mTAN tokens of a user, for example by using \"Private\" or \"Work\". The value is ignored if the token does "
            + "not support labels.",
            nullable = true)
    private @Nullable OptionalString label;

    /**
     * Lombok's builder alone would leave unset fields null; seeding builders from this instance
     * makes none() the default instead.
     */
    private MtanTokenUpdateRequest() {
        phoneNumber = OptionalString.none();
        flash = OptionalBoolean.none();
        label = OptionalString.none();
    }

    /**
     * Replaces Lombok's builder(): starting from toBuilder() of a default instance carries the
     * none() values into every new builder.
     */
    public static MtanTokenUpdateRequestBuilder builder() {
        return new MtanTokenUpdateRequest().toBuilder();
    }

    /**
     * The empty withPrefix lets Jackson map JSON property names directly onto these methods, and
     * build() is the finishing call.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class MtanTokenUpdateRequestJsonBuilder {
        private final MtanTokenUpdateRequestBuilder builder = MtanTokenUpdateRequest.builder();

        /**
         * Each setter wraps the raw JSON value, a JSON null included, with of(...), so only
         * properties present in the input leave the none() state.
         */
        public MtanTokenUpdateRequestJsonBuilder phoneNumber(final String phoneNumber) {
            builder.phoneNumber(OptionalString.of(phoneNumber));
            return this;
        }

        public MtanTokenUpdateRequestJsonBuilder flash(final Boolean flash) {
            builder.flash(OptionalBoolean.of(flash));
            return this;
        }

        public MtanTokenUpdateRequestJsonBuilder label(final String label) {
            builder.label(OptionalString.of(label));
            return this;
        }

        public MtanTokenUpdateRequest build() {
            return builder.build();
        }

        public static MtanTokenUpdateRequestJsonBuilder get() {
            return new MtanTokenUpdateRequestJsonBuilder();
        }
    }
}
