/*
 * Records one user's assignment to a token: the assigned user, when it happened and who made it.
 * It also holds an optional order for a new token, with its time, requester and options. The
 * assignment instant and the assigning user are fixed at construction, while the assigned user can
 * be renamed with changeUsernameTo. The orderNew overloads set the order fields together, and
 * cancelOrderNew clears them together. Equality and hashing use only the assigned user, the
 * assignment instant and the assigning user, so order state, comment and additional information
 * never affect them.
 */
package com.taldezo.iam.core.misc.impl.persistency.token;

import com.taldezo.iam.base.misc.date.Dates;
import com.taldezo.iam.core.misc.persistency.token.TokenAssignment;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class TokenAssignmentImpl implements TokenAssignment {

    /**
     * Not final because changeUsernameTo renames it. It feeds hashCode, so a rename changes the
     * hash of an assignment already stored in a hash-based collection.
     */
    private String user;
    private final Instant assignmentInstant;
    private final String assignmentUser;
    private boolean orderNewFlag;
    private Instant orderNewInstant;
    private String orderNewUser;
    /**
     * Starts as the immutable empty set from Set.of(). setOrderOptions stores the given reference
     * as it is.
     */
    private Set<String> orderOption = Set.of();
    private String additionalInformation;
    private String comment;

    /**
     * @param assignmentDate the assignment date
     * @param assignmentUser the user that has made this assignment
     */
    public TokenAssignmentImpl(final String user, final Date assignmentDate, final String assignmentUser) {
        // Converts the Date through Dates.toInstant and delegates, so both constructors store an
        // Instant.
        this(user, Dates.toInstant(assignmentDate), assignmentUser);
    }


    /**
     * @param assignmentInstant the assignment instant
     * @param assignmentUser the user that has made this assignment
     */
    public TokenAssignmentImpl(final String user, final Instant assignmentInstant, final String assignmentUser) {
        this.user = user;
        this.assignmentInstant = assignmentInstant;
        this.assignmentUser = assignmentUser;
        // A new assignment starts without a pending order.
        this.orderNewFlag = false;
    }


    @Override
    public String getUser() {
        return user;
    }

    @Override
    @Nonnull
    public Date getAssignmentDate() {
        // Throws NullPointerException when Dates.toDate yields null for the stored instant.
        return Objects.requireNonNull(Dates.toDate(assignmentInstant));
    }

    @Override
    @Nonnull
    public Instant getAssignmentInstant() {
        return assignmentInstant;
    }

    @Override
    public String getAssignmentUser() {
        return assignmentUser;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal assignments get equal hashes.
        return new HashCodeBuilder().append(assignmentInstant).append(assignmentUser).append(user).toHashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so a subclass instance is never equal to this one.
        if (getClass() != obj.getClass()) {
            return false;
        }
        TokenAssignmentImpl other = (TokenAssignmentImpl) obj;
        return new EqualsBuilder().append(assignmentInstant, other.assignmentInstant)
                .append(assignmentUser, other.assignmentUser).append(user, other.user).isEquals();
    }

    @Override
    public boolean isOrderNew() {
        return orderNewFlag;
    }

    /**
     * Changes only the flag, leaving the order instant, user and options as they are.
     */
    public void setOrderNew(final boolean order) {
        orderNewFlag = order;
    }

    @Override
    public void orderNew(final String orderBy) {
        // Stamps the current time and leaves the order options unchanged.
        orderNew(orderBy, new Date());
    }


    @Override
    public void orderNew(final String orderBy, final Date date) {
        setOrderNew(true);
        setOrderNewInstant(Dates.toInstant(date));
        setOrderNewUser(orderBy);
    }

    @Override
    public void orderNew(final String orderBy, final Instant instant) {
        setOrderNew(true);
        setOrderNewInstant(instant);
        setOrderNewUser(orderBy);
    }


    /**
     * Stamps the current time, then replaces the options only when a set is given. A null set
     * keeps the previous options.
     */
    @Override
    public void orderNew(final String orderBy, final Set<String> options) {
        orderNew(orderBy);
        if (options != null) {
            setOrderOptions(options);
        }
    }

    @Override
    public void cancelOrderNew() {
        setOrderNew(false);
        setOrderNewInstant(null);
        setOrderNewUser(null);
        // Options are reset to an empty set rather than null, so getOrderOptions still returns a
        // set after a cancel.
        setOrderOptions(Collections.emptySet());
    }

    @Override
    @Nullable
    public Date getOrderNewDate() {
        // Converted from orderNewInstant, which stays null until an order is placed and becomes
        // null again after cancelOrderNew.
        return Dates.toDate(orderNewInstant);
    }

    @Override
    @Nullable
    public Instant getOrderNewInstant() {
        return orderNewInstant;
    }

    public void setOrderNewInstant(final Instant orderNewInstant) {
        this.orderNewInstant = orderNewInstant;
    }

    @Override
    public String getOrderNewUser() {
        return orderNewUser;
    }

    public void setOrderNewUser(final String orderNewUser) {
        this.orderNewUser = orderNewUser;
    }

    @Override
    public Set<String> getOrderOptions() {
        return orderOption;
    }

    @Override
    public void setOrderOptions(final Set<String> option) {
        orderOption = option;
    }

    @Override
    public String getAdditionalInformation() {
        return additionalInformation;
    }

    @Override
    public void setAdditionalInformation(final String addInfo) {
        additionalInformation = addInfo;
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public void setComment(final String comment) {
        this.comment = comment;
    }

    @Override
    public void changeUsernameTo(final String newUsername) {
        // The assigning user and instant stay unchanged. Because user is part of equals and
        // hashCode, this rename changes both.
        user = newUsername;
    }

}
