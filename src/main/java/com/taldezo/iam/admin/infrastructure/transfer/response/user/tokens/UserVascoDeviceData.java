/*
 * Response payload describing a Vasco device assigned to a user: enabled flag, activation and
 * validity dates, first and latest use, usage count, shipping tracking id and assignment notes.
 * Besides its JSON type name, it publishes names for previous/next device relationships and
 * assignee meta keys, none of which its own fields reference.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.Date;

import lombok.Data;

@JsonTypeName(UserVascoDeviceData.USER_VASCO_DEVICE_TYPE)
@Data
public class UserVascoDeviceData {
    public static final String PREVIOUS_DEVICE_RELATIONSHIP_NAME = "previous-device";
    public static final String NEXT_DEVICE_RELATIONSHIP_NAME = "next-device";

    /**
     * These key values match the names of the comment and additionalInformation fields below.
     */
    public static final String ASSIGNEE_META_COMMENT = "comment";
    public static final String ASSIGNEE_META_ADDITIONAL_INFO = "additionalInformation";

    public static final String USER_VASCO_DEVICE_TYPE = "user.token.vasco.device";

    @NotNull
    @Schema(description = "Indicates whether this device is currently enabled.")
    private boolean enabled;

    @Schema(description = "The date of the initial activation of this device.")
    private Date activationDate;

    @Schema(description = "The device is not valid before this date.")
    private Date validFrom;

    @Schema(description = "The device is not valid after this date.")
    private Date validTo;

    @Schema(description = "The date of first usage.")
    private Date firstUsageDate;

    @Schema(description = "The date of latest usage.")
    private Date latestUsageDate;

    @NotNull
    @Schema(description = "The number of usages of this device.")
    private int numberOfUsages;

    @Schema(description = "The shipping provider's tracking id.")
    private String trackingId;

    @Schema(description = "Assignment comment.")
    private String comment;

    @Schema(description = "Additional information.")
    private String additionalInformation;
}
