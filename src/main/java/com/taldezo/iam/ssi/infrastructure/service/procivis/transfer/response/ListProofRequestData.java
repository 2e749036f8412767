/*
 * Jackson-mapped response shape for one proof request entry: its state, its schema name, and the
 * proof inputs with their claims, credential and credential schema. Every level ignores unknown
 * JSON properties, so extra fields in the upstream response do not break deserialization. Lombok
 * supplies accessors, equality and string forms at each level.
 */
package com.taldezo.iam.ssi.infrastructure.service.procivis.transfer.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import jakarta.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * Only this top-level type has a builder; the nested types are filled through their all-arguments
 * constructors or their setters.
 */
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@Setter
@Getter
@ToString
@Builder
@EqualsAndHashCode
public final class ListProofRequestData {

    /**
     * Serialized through toString, which for this enum is the constant name, so ACCEPTED is
     * written as "ACCEPTED"; reading uses Jackson's default name matching.
     */
    @JsonProperty("state")
    @JsonSerialize(using = ToStringSerializer.class)
    ProofRequestState state;

    /**
     * The JSON key is schema, while the Java property is proofSchema, so the accessors are
     * getProofSchema and setProofSchema.
     */
    @JsonProperty("schema")
    ProofSchemaData proofSchema;

    /**
     * Stays null when the key is absent, while an empty JSON array gives a zero-length array, so
     * callers must handle both cases.
     */
    @JsonProperty("proofInputs")
    ProofInputItem[] proofInputs;

    @FieldDefaults(level = AccessLevel.PRIVATE)
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Setter
    @Getter
    @ToString
    @EqualsAndHashCode
    public static final class ProofSchemaData {

        @JsonProperty("name")
        String name;
    }

    @FieldDefaults(level = AccessLevel.PRIVATE)
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Setter
    @Getter
    @ToString
    @EqualsAndHashCode
    public static final class ProofInputItem {

        @JsonProperty("claims")
        ProofClaimData[] claims;

        @JsonProperty("credential")
        CredentialData credential;

        @JsonProperty("credentialSchema")
        CredentialSchemaData credentialSchema;

        @FieldDefaults(level = AccessLevel.PRIVATE)
        @NoArgsConstructor
        @AllArgsConstructor
        @JsonIgnoreProperties(ignoreUnknown = true)
        @Setter
        @Getter
        @ToString
        @EqualsAndHashCode
        public static final class ProofClaimData {

            @JsonProperty("path")
            String path;

            /**
             * Nullable because a claim may carry a path with no value, so readers must check for
             * null before using it.
             */
            @Nullable
            @JsonProperty("value")
            String value;
        }

        @FieldDefaults(level = AccessLevel.PRIVATE)
        @NoArgsConstructor
        @AllArgsConstructor
        @JsonIgnoreProperties(ignoreUnknown = true)
        @Setter
        @Getter
        @ToString
        @EqualsAndHashCode
        public static final class CredentialSchemaData {

            @JsonProperty("name")
            String name;
        }
    }
}
