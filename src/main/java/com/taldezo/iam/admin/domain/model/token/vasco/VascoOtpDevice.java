/*
 * Holds an OTP token device's state: fixed usage data, a mutable enabled flag, an optional
 * validity window, and a set of user assignments. The assignment methods look up entries by user
 * id through findAssignment. Adding fails when the user already has an entry, and updating fails
 * when the user has none. An update replaces the entry instead of changing it in place.
 * updateValidity checks the new range before writing either date.
 */
package com.taldezo.iam.admin.domain.model.token.vasco;

import com.taldezo.iam.admin.application.service.token.vasco.VascoOtpDeviceId;
import com.taldezo.iam.base.api.domain.model.Entity;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.common.application.service.validation.DateRangeValidator;
import com.taldezo.iam.common.infrastructure.exceptions.ValidationException;
import com.taldezo.iam.core.misc.util.DateRange;
import com.google.common.collect.ImmutableSet;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import java.util.Date;
import java.util.Optional;
import java.util.Set;

/**
 * Vasco OTP token device.
 */
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class VascoOtpDevice implements Entity<VascoOtpDevice> {

    @Getter
    private final VascoOtpDeviceId deviceId;
    @Getter
    private final Optional<Date> activationDate;
    @Getter
    private final Optional<Date> firstUsageDate;
    @Getter
    private final Optional<Date> lastUsageDate;
    @Getter
    private final int totalUsages;
    @Getter
    private boolean enabled;
    @Getter
    private Optional<Date> validFrom;
    @Getter
    private Optional<Date> validTo;
    /**
     * Mutable set that is changed in place by add, update and unassign, so it must be built
     * non-null and modifiable; an immutable set here would make those calls throw
     * UnsupportedOperationException.
     */
    private Set<VascoOtpAssignment> assignedUsers;

    @Override
    public Identity<VascoOtpDevice> getId() {
        return deviceId;
    }

    /**
     * Returns an immutable copy, so callers cannot add or remove entries without going through the
     * user-id checks below.
     */
    public Set<VascoOtpAssignment> getAssignedUsers() {
        return ImmutableSet.copyOf(assignedUsers);
    }

    /**
     * The check runs before the add, so a second assignment for the same user id is rejected and
     * the set keeps at most one entry per user.
     */
    public VascoOtpDevice addValidAssignment(VascoOtpAssignment assignment) {
        ViolationException.checkNotPresent(findAssignment(
                        assignment.getUserId()),
                "Device is already assigned to user. Call updateValidAssignment instead.");
        assignedUsers.add(assignment);
        return this;
    }

    public VascoOtpDevice updateValidAssignment(VascoOtpAssignment assignment) {
        Optional<VascoOtpAssignment> existingAssignment = findAssignment(assignment.getUserId());
        ViolationException.checkPresent(existingAssignment, "Device is not yet assigned to user. Call addValidAssignment instead");

        // Keeps user, assigner and assignment date; only comment and additional info are taken from the argument.
        VascoOtpAssignment updatedAssignment = VascoOtpAssignment.builder()
                .userId(existingAssignment.get().getUserId())
                .assignedBy(existingAssignment.get().getAssignedBy())
                .assignmentDate(existingAssignment.get().getAssignmentDate())
                .comment(assignment.getComment())
                .additionalInfo(assignment.getAdditionalInfo()).build();
        // The old instance is removed first so that one entry per user remains. If the rebuilt
        // assignment compared equal to the old one, adding first would do nothing, and the remove
        // would then drop the user's only entry.
        assignedUsers.remove(existingAssignment.get());
        assignedUsers.add(updatedAssignment);
        return this;
    }

    /**
     * Unassign this device from the given user. If the user has no such assignment, do nothing.
     *
     * @param userId the user's identifier.
     */
    void unassign(String userId) {
        Optional<VascoOtpAssignment> assignment = findAssignment(userId);
        if (!assignment.isPresent()) {
            return;
        }
        // Removes the exact instance found, which leaves assignments of other users untouched.
        assignedUsers.remove(assignment.get());
    }

    public void updateValidity(Optional<Date> newValidFrom, Optional<Date> newValidTo) {
        // Validation comes first, so a rejected range throws ValidationException and leaves both
        // previous dates in place.
        validateDateRange(newValidFrom, newValidTo);
        this.validFrom = newValidFrom;
        this.validTo = newValidTo;
    }

    /**
     * Enabling and disabling only flip the flag; calling either twice has no further effect.
     */
    public void enable() {
        this.enabled = true;
    }

    public void disable() {
        this.enabled = false;
    }

    public boolean isAssignedTo(String userId) {
        return findAssignment(userId).isPresent();
    }

    private Optional<VascoOtpAssignment> findAssignment(String userId) {
        // A linear scan comparing user ids with equals. If several entries matched, findAny could
        // return any of them, but addValidAssignment prevents duplicates.
        return assignedUsers.stream()
                .filter(a -> a.getUserId().equals(userId))
                .findAny();
    }

    /**
     * True as soon as at least one user assignment exists, whichever user it belongs to.
     */
    public boolean isAssigned() {
        return !assignedUsers.isEmpty();
    }

    private void validateDateRange(Optional<Date> newValidFrom, Optional<Date> newValidTo) {
        // Both bounds are optional, and an empty Optional is passed to DateRange as null; any
        // errors the validator reports are rethrown together as one ValidationException.
        ValidationResult result = DateRangeValidator.builder()
                .fromFieldName("validFrom")
                .toFieldName("validTo").mandatoryFrom(false)
                .mandatoryTo(false).build()
                .validate(new DateRange(newValidFrom.orElse(null), newValidTo.orElse(null)));
        if (!result.isValid()) {
            throw new ValidationException(result.getErrors());
        }
    }
}
