/*
 * Maps a device record from JSON to a Java object, ignoring unknown properties. The created_at,
 * updated_at and enrolled_at timestamps arrive as epoch seconds. Annotated accessor pairs convert
 * them to and from the Instant fields. Lombok generates the remaining getters, setters and
 * constructors.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.time.Instant;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class FuturaeUserDevice {

    /**
     * Enum with no constants that only groups string constants; it cannot be instantiated.
     */
    public enum Type {
        ;

        public static final String HWTOKEN = "hwtoken";
        public static final String IOS = "ios";
        public static final String ANDROID = "android";
    }

    @JsonProperty("display_name")
    private String displayName;

    @JsonProperty("user_id")
    private String userId;

    @JsonProperty("device_id")
    private String deviceId;

    @JsonProperty("type")
    private String type;

    @JsonProperty("token_type")
    private String tokenType;

    @JsonProperty("hwtoken_id")
    private String hardwareTokenId;

    @JsonProperty("version")
    @Nullable
    private String version;

    /**
     * Filled from epoch seconds by setCreatedAtTimestamp; updatedAt and enrolledAt work the same
     * way through their own accessor pairs.
     */
    private Instant createdAt;

    private Instant updatedAt;

    private Instant enrolledAt;

    @JsonProperty("version_supported")
    @Nullable
    private Boolean versionSupported;

    @JsonProperty("capabilities")
    private List<String> capabilities;

    @JsonProperty("created_at")
    public Long getCreatedAtTimestamp() {
        // Returns a boxed Long so that an unset field yields null instead of throwing; sub-second
        // precision is dropped, so Instant.ofEpochSecond(100, 500) gives 100.
        return this.createdAt == null ? null : this.createdAt.getEpochSecond();
    }

    @JsonProperty("created_at")
    public void setCreatedAtTimestamp(final long createdAtTimestamp) {
        // Reads the value as whole seconds since the epoch, so 1500 becomes an Instant 25 minutes
        // after the epoch.
        this.createdAt = Instant.ofEpochSecond(createdAtTimestamp);
    }

    @JsonProperty("updated_at")
    public Long getUpdatedAtTimestamp() {
        return this.updatedAt == null ? null : this.updatedAt.getEpochSecond();
    }

    @JsonProperty("updated_at")
    public void setUpdatedAtTimestamp(final long updatedAtTimestamp) {
        this.updatedAt = Instant.ofEpochSecond(updatedAtTimestamp);
    }

    @JsonProperty("enrolled_at")
    public Long getEnrolledAtTimestamp() {
        return this.enrolledAt == null ? null : this.enrolledAt.getEpochSecond();
    }

    @JsonProperty("enrolled_at")
    public void setEnrolledAtTimestamp(final long enrolledAtTimestamp) {
        this.enrolledAt = Instant.ofEpochSecond(enrolledAtTimestamp);
    }
}
