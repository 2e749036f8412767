/*
 * Response body carrying log entries to the client, serialized by Jackson under the type name
 * logs. LogsData has getters only and is created through the builder, whose @Singular method adds
 * one LogData at a time. Each LogData is a mutable bean, filled through setters after its no-args
 * constructor.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.Singular;
import lombok.ToString;

import java.util.Date;
import java.util.List;

/**
 * Log entries in the order they were found.
 */
@Getter
@ToString
@EqualsAndHashCode
@Builder
@AllArgsConstructor
@JsonTypeName("logs")
public class LogsData {

    /**
     * Never null when built through the builder, which yields an empty list if no entry was added.
     */
    @NotNull
    @Singular
    @Schema(description = "The log entries.")
    private List<LogData> logLines;

    /**
     * One parsed log entry.
     */
    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode
    @NoArgsConstructor
    public static class LogData {

        @Schema(description = "The time of the entry.")
        private Date timestamp;

        @Schema(description = "The log level.")
        private String level;

        @Schema(description = "The session the entry belongs to.")
        private String sessionId;

        @Schema(description = "The request the entry belongs to.")
        private String requestId;

        @Schema(description = "The sequence number of the entry.")
        private String sequenceNumber;

        @Schema(description = "The identifier of the configuration context that wrote the entry.")
        private String configContextIdentifier;

        @Schema(description = "The IP address of the client.")
        private String clientIp;

        /**
         * Holds one of the listed values as text, not as an enum.
         */
        @Schema(description = "The result of the signature verification: VERIFIED, OUT_OF_ORDER, TAMPERED, "
                + "WRONG_PUBLIC_KEY or UNKNOWN. Absent for entries without signature.")
        private String signatureVerification;

        @Schema(description = "Whether the message is preformatted text.")
        private boolean preformatted;

        /**
         * One string per line of the message, so a multi-line message keeps its line breaks.
         */
        @Schema(description = "The lines of the message.")
        private List<String> messageLines;
    }
}
