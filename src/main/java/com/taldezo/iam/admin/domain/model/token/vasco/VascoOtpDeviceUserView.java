/*
 * Pairs one device with one of its user assignments, plus data kept per user: an optional letter
 * order, a tracking id, and links to the next and previous device ids. Device and assignment
 * getters delegate, so they reflect the wrapped device's current state. unassign removes the
 * assignment from the shared device object and clears the links and the letter order. The
 * assignment field and the tracking id keep their values after that.
 */
package com.taldezo.iam.admin.domain.model.token.vasco;

import com.taldezo.iam.admin.application.service.token.vasco.VascoOtpDeviceId;
import com.taldezo.iam.base.api.domain.model.Entity;
import com.taldezo.iam.base.api.domain.model.identity.Identity;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import java.util.Date;
import java.util.Optional;

@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class VascoOtpDeviceUserView implements Entity<VascoOtpDeviceUserView> {

    @Getter
    private final VascoOtpDevice device;
    @Getter
    private final VascoOtpAssignment assignment;
    @Getter
    private Optional<VascoOtpLetterOrder> letterOrder;
    @Getter
    private final Optional<String> trackingId;
    @Getter
    private Optional<VascoOtpDeviceId> nextDeviceId;
    @Getter
    private Optional<VascoOtpDeviceId> previousDeviceId;

    /**
     * Supplied from outside, not derived from the device id, so several views of one device can
     * have distinct identities.
     */
    @Getter
    private final Identity<VascoOtpDeviceUserView> identity;

    @Override
    public Identity<VascoOtpDeviceUserView> getId() {
        return identity;
    }

    public void orderLetter(String adminName) {
        // Stamps the current time and replaces any earlier order.
        letterOrder = Optional.of(new VascoOtpLetterOrder(adminName, new Date()));
    }

    public void cancelLetterOrder() {
        this.letterOrder = Optional.empty();
    }

    /**
     * Remove all assignment-related data from this object and the underlying device.
     */
    public void unassign() {
        // Changes the shared device object, so any other view wrapping the same device sees the
        // user removed; a missing assignment is ignored there.
        device.unassign(assignment.getUserId());
        nextDeviceId = Optional.empty();
        previousDeviceId = Optional.empty();
        letterOrder = Optional.empty();
    }

    public void setNextDeviceId(VascoOtpDeviceId next) {
        // Optional.of throws NullPointerException on null; use clearNextDevice to empty the link.
        nextDeviceId = Optional.of(next);
    }

    public void clearNextDevice() {
        nextDeviceId = Optional.empty();
    }

    public void setPreviousDeviceId(VascoOtpDeviceId previous) {
        // Like setNextDeviceId, null is rejected; clearPreviousDevice empties the link.
        previousDeviceId = Optional.of(previous);
    }

    public void clearPreviousDevice() {
        previousDeviceId = Optional.empty();
    }

    public VascoOtpDeviceId getDeviceId() {
        return device.getDeviceId();
    }

    public Optional<Date> getActivationDate() {
        return device.getActivationDate();
    }

    public Optional<Date> getFirstUsageDate() {
        return device.getFirstUsageDate();
    }

    public Optional<Date> getLastUsageDate() {
        return device.getLastUsageDate();
    }

    public int getTotalUsages() {
        return device.getTotalUsages();
    }

    public boolean isEnabled() {
        return device.isEnabled();
    }

    public Optional<Date> getValidFrom() {
        return device.getValidFrom();
    }

    public Optional<Date> getValidTo() {
        return device.getValidTo();
    }

    public boolean isAssignedTo(String userId) {
        return device.isAssignedTo(userId);
    }

    /**
     * Read from the stored assignment, so it still returns the former user after unassign.
     */
    public String getUserId() {
        return assignment.getUserId();
    }

    public String getAssignedBy() {
        return assignment.getAssignedBy();
    }

    public Date getAssignmentDate() {
        return assignment.getAssignmentDate();
    }

    public Optional<String> getAdditionalInfo() {
        return assignment.getAdditionalInfo();
    }

    public Optional<String> getComment() {
        return assignment.getComment();
    }
}
