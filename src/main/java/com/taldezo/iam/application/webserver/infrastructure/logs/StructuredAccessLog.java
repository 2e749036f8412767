/*
 * Holds one access-log record as a mutable Lombok bean that is created through its builder and
 * serialized by Jackson into a flat JSON object. Each field is written under the snake_case key in
 * its JsonProperty annotation rather than under its Java field name.
 */
package com.taldezo.iam.application.webserver.infrastructure.logs;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;

@Data
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class StructuredAccessLog {
    @JsonProperty("time")
    private String time;
    @JsonProperty("timestamp")
    private String timestamp;
    /**
     * Lombok's NonNull makes the builder throw NullPointerException when program is unset or null,
     * and since the field is final it gets a getter but no setter.
     */
    @NonNull
    @JsonProperty("program")
    private final String program;
    @JsonProperty("time_processing_millis")
    private long elapsedTimeMillis;
    @JsonProperty("time_first_byte_millis")
    private long firstByteTime;
    @JsonProperty("bytes_out")
    private long bytesSent;
    @JsonProperty("address_remote")
    private String remoteAddress;
    @JsonProperty("address_local")
    private String localAddress;
    @JsonProperty("address_peer")
    private String peerAddress;
    @JsonProperty("port_remote")
    private int remotePort;
    @JsonProperty("port_local")
    private int localPort;
    @JsonProperty("host")
    private String remoteHostName;
    @JsonProperty("protocol")
    private String requestProtocol;
    @JsonProperty("http_method")
    private String requestMethod;
    @JsonProperty("http_status")
    private int httpStatusCode;
    @JsonProperty("http_user_agent")
    private String userAgent;
    @JsonProperty("http_referrer")
    private String referrer;
    @JsonProperty("http_accept_lang")
    private String acceptLanguage;
    @JsonProperty("entry_path")
    private String requestPath;
    @JsonProperty("entry_query")
    private String queryString;
    @JsonProperty("sess_id")
    private String sessionId;
    @JsonProperty("user")
    private String remoteUser;
    @JsonProperty("server_local_name")
    private String localServerName;
    @JsonProperty("thread")
    private String threadName;
    @JsonProperty("connection_status")
    private String connectionStatus;
    /**
     * The key is left out of the JSON whenever label is null.
     */
    @JsonProperty("label")
    @Nullable
    private String label;
}
