/*
 * Carries license terms as a mutable Lombok bean with a builder, getters and setters, field-wise
 * equals, hashCode and toString, plus an empty constructor and an all-fields constructor.
 */
package com.taldezo.iam.admin.infrastructure.mapper.analytics;

import jakarta.annotation.Nullable;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
public final class StructuredLicenseDocument {
    /**
     * Field order sets the all-args constructor's parameter order, so reordering these fields
     * silently changes what each positional argument means.
     */
    @Nullable
    private String owner;
    @Nullable
    private String issuedOn;
    @Nullable
    private String validFrom;
    @Nullable
    private String validUntil;
    @Nullable
    private String environment;
    @Nullable
    private Integer licensedUsers;
    @Nullable
    private Integer licensedInstances;
    private List<String> licensedTags;
    private List<String> bundles;
    private List<String> licensedMac48Addresses;
}
