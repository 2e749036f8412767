/*
 * A mutable in-memory token. It holds type, serial, active flag and validity range, plus
 * generation, activation and usage timestamps with a usage count. It also keeps ids linking to
 * other tokens, opaque data, tracking id, twelve generic string slots and its user assignments.
 * Timestamps are stored as Instant and converted through Dates for the Date-based accessors.
 * Assignments are kept in a private nested list that allows at most one per non-null user name,
 * and every assign and add method goes through that list. A token counts as persisted once it has
 * a token id, and equality and hashing depend on that id.
 */
package com.taldezo.iam.core.misc.impl.persistency.token;

import com.taldezo.iam.base.misc.date.Dates;
import com.taldezo.iam.core.domain.model.token.TokenUsage;
import com.taldezo.iam.core.misc.persistency.token.TokenAssignment;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;
import com.taldezo.iam.core.misc.util.DateRange;

import jakarta.annotation.Nullable;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * A bean representing a token together with its assignments to users.
 * <p>
 * A token may be assigned to several users, but each user has at most one assignment per token.
 */
public class TokenBeanImpl implements TokenBean {

    /**
     * A null value means not persisted. isPersisted, equals and hashCode all depend on it.
     */
    private String tokenId;
    private String type;
    private String serialId;
    private boolean active;
    @Nullable
    private Instant activationInstant;
    private String obsoletesTokenId;
    /**
     * Never null, because setValidityRange replaces null with an open range.
     */
    private DateRange validityRange = DateRange.openRange();
    @Nullable
    private Instant generationInstant;
    @Nullable
    private Instant firstUsageInstant;
    @Nullable
    private Instant latestUsageInstant;
    /**
     * Together with firstUsageInstant and latestUsageInstant, this is read and written as one
     * TokenUsage value by handleLatestUsage.
     */
    private int totalUsages;
    private String tokenData;
    private String activatesTokenId;
    private String trackingId;

    /**
     * Final: the same assignment list lives for the whole life of the bean, and all assignment
     * access goes through it.
     */
    private final TokenAssignments assignments = new TokenAssignments();

    // generic data elements
    private String genericDataElement1;
    private String genericDataElement2;
    private String genericDataElement3;
    private String genericDataElement4;
    private String genericDataElement5;
    private String genericDataElement6;
    private String genericDataElement7;
    private String genericDataElement8;
    private String genericDataElement9;
    private String genericDataElement10;
    private String genericDataElement11;
    private String genericDataElement12;

    /**
     * Leaves every field at its default: no type, inactive, no timestamps and zero usages.
     * newToken fills these in.
     */
    public TokenBeanImpl() {
    }

    public TokenBeanImpl(final String tokenType) {
        type = tokenType;
    }

    public TokenBeanImpl(final KnownTokenTypes tokenType) {
        // Stores the id of the known type, so the bean keeps only the string.
        this(tokenType.getId());
    }

    @Override
    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(final String tokenId) {
        this.tokenId = tokenId;
    }

    @Override
    public boolean isPersisted() {
        // Only a token id counts. Other fields play no part.
        return tokenId != null;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(final String type) {
        this.type = type;
    }

    @Override
    public String getSerialId() {
        return serialId;
    }

    @Override
    public void setSerialId(final String serialId) {
        this.serialId = serialId;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setActive(final boolean active) {
        this.active = active;
    }

    @Override
    @Nullable
    public Date getActivationDate() {
        return Dates.toDate(activationInstant);
    }

    @Override
    @Nullable
    public Instant getActivationInstant() {
        return activationInstant;
    }

    @Override
    public void setActivationDate(@Nullable final Date activationDate) {
        this.activationInstant = Dates.toInstant(activationDate);
    }

    @Override
    public void setActivationInstant(@Nullable final Instant activationInstant) {
        this.activationInstant = activationInstant;
    }

    @Override
    public String getObsoletesTokenId() {
        return obsoletesTokenId;
    }

    @Override
    public void setObsoletesTokenId(final String obsoletesTokenId) {
        this.obsoletesTokenId = obsoletesTokenId;
    }

    @Override
    public DateRange getValidityRange() {
        return validityRange;
    }

    @Override
    public void setValidityRange(final DateRange validityRange) {
        // Substitutes an open range for null, which keeps getValidityRange non-null.
        if (validityRange != null) {
            this.validityRange = validityRange;
        } else {
            this.validityRange = DateRange.openRange();
        }
    }

    @Override
    @Nullable
    public Date getGenerationDate() {
        return Dates.toDate(generationInstant);
    }

    @Override
    @Nullable
    public Instant getGenerationInstant() {
        return generationInstant;
    }

    @Override
    public void setGenerationDate(@Nullable final Date generationDate) {
        this.generationInstant = Dates.toInstant(generationDate);
    }

    @Override
    public void setGenerationInstant(@Nullable final Instant instant) {
        generationInstant = instant;
    }

    @Override
    @Nullable
    public Date getFirstUsageDate() {
        return Dates.toDate(firstUsageInstant);
    }

    @Override
    @Nullable
    public Instant getFirstUsageInstant() {
        return firstUsageInstant;
    }

    @Override
    public void setFirstUsageDate(@Nullable final Date firstUsageDate) {
        firstUsageInstant = Dates.toInstant(firstUsageDate);
    }

    @Override
    public void setFirstUsageInstant(@Nullable final Instant firstUsageInstant) {
        this.firstUsageInstant = firstUsageInstant;
    }

    @Override
    @Nullable
    public Date getLatestUsageDate() {
        return Dates.toDate(latestUsageInstant);
    }

    @Override
    @Nullable
    public Instant getLatestUsageInstant() {
        return latestUsageInstant;
    }

    @Override
    public void setLatestUsageDate(@Nullable final Date latestUsageDate) {
        this.latestUsageInstant = Dates.toInstant(latestUsageDate);
    }

    @Override
    public void setLatestUsageInstant(@Nullable final Instant latestUsage) {
        latestUsageInstant = latestUsage;
    }

    @Override
    public int getTotalUsages() {
        return totalUsages;
    }

    @Override
    public void setTotalUsages(final int totalUsages) {
        this.totalUsages = totalUsages;
    }

    @Override
    public void handleLatestUsage(final Date date) {
        // Builds a TokenUsage from the three usage fields, lets TokenUsage.usedAt derive the next
        // value from it and the given date, and writes all three fields back. The instants pass
        // through Date on the way, which keeps millisecond precision.
        setTokenUsage(TokenUsage.usedAt(getTokenUsage(), date));
    }

    @Override
    public String getTokenData() {
        return tokenData;
    }

    @Override
    public void setTokenData(final String data) {
        this.tokenData = data;
    }

    @Override
    public String getActivatesTokenId() {
        return activatesTokenId;
    }

    @Override
    public void setActivatesTokenId(final String activatesTokenId) {
        this.activatesTokenId = activatesTokenId;
    }


    @Override
    public boolean isAssigned(final String user) {
        // A null user asks whether the token is assigned to anyone. A named user asks about that
        // user only.
        if (user != null) {
            return getAssignmentForUser(user) != null;
        } else {
            return !getAssignments().isEmpty();
        }
    }

    @Override
    public Collection<TokenAssignment> getAssignments() {
        // Returns an unmodifiable view, so callers cannot change the list directly but do see
        // later changes.
        return assignments.getAllAssignments();
    }

    @Override
    public TokenAssignment getAssignmentForUser(final String user) {
        return assignments.getAssignmentForUser(user);
    }

    @Override
    public void unassign(final String user) {
        assignments.removeAssignment(user);
    }

    @Override
    public void unassignAll() {
        assignments.removeAllAssignments();
    }

    @Override
    public void assign(final String user, final String assignmentUser) {
        // The assignment is stamped with the current instant. addAssignment throws
        // IllegalStateException if this user is already assigned.
        TokenAssignmentImpl ta = new TokenAssignmentImpl(user, Instant.now(), assignmentUser);
        assignments.addAssignment(ta);
    }

    @Override
    public void addTokenAssignment(final TokenAssignment ta) {
        assignments.addAssignment(ta);
    }

    @Override
    public void addTokenAssignments(final Collection<? extends TokenAssignment> tas) {
        // Adds one at a time. A duplicate user throws partway through, and the assignments added
        // before it stay in place.
        for (TokenAssignment ta : tas) {
            assignments.addAssignment(ta);
        }
    }


    /**
     * Returns the same unmodifiable view as getAssignments.
     */
    public Collection<TokenAssignment> getTokenAssignments() {
        return assignments.getAllAssignments();
    }


    public void changeAssignedUsername(final String oldUsername, final String newUsername) {
        // Does nothing when oldUsername is not assigned. The new name is not checked against the
        // other assignments.
        TokenAssignment ta = assignments.getAssignmentForUser(oldUsername);
        if (ta != null) {
            ta.changeUsernameTo(newUsername);
        }
    }

    @Override
    public TokenUsage getTokenUsage() {
        // Builds a fresh snapshot on each call from the Date forms of the usage instants and the
        // counter.
        return TokenUsage.builder().firstUsageDate(getFirstUsageDate()).mostRecentUsageDate(getLatestUsageDate())
                .totalUsages(getTotalUsages()).build();
    }

    /**
     * Private: it is written only through handleLatestUsage and overwrites all three usage fields,
     * including with nulls from the TokenUsage.
     */
    private void setTokenUsage(final TokenUsage tokenUsage) {
        setFirstUsageDate(tokenUsage.getFirstUsageDate());
        setLatestUsageDate(tokenUsage.getMostRecentUsageDate());
        setTotalUsages(tokenUsage.getTotalUsages());
    }


    @Override
    public String getGenericDataElement1() {
        return genericDataElement1;
    }

    @Override
    public void setGenericDataElement1(final String value) {
        this.genericDataElement1 = value;
    }

    @Override
    public String getGenericDataElement2() {
        return genericDataElement2;
    }

    @Override
    public void setGenericDataElement2(final String value) {
        this.genericDataElement2 = value;
    }

    @Override
    public String getGenericDataElement3() {
        return genericDataElement3;
    }

    @Override
    public void setGenericDataElement3(final String value) {
        this.genericDataElement3 = value;
    }

    @Override
    public String getGenericDataElement4() {
        return genericDataElement4;
    }

    @Override
    public void setGenericDataElement4(final String value) {
        this.genericDataElement4 = value;
    }


    @Override
    public String getGenericDataElement5() {
        return genericDataElement5;
    }

    @Override
    public void setGenericDataElement5(final String value) {
        this.genericDataElement5 = value;
    }


    @Override
    public String getGenericDataElement6() {
        return genericDataElement6;
    }

    @Override
    public void setGenericDataElement6(final String value) {
        this.genericDataElement6 = value;
    }


    @Override
    public String getGenericDataElement7() {
        return genericDataElement7;
    }

    @Override
    public void setGenericDataElement7(final String value) {
        this.genericDataElement7 = value;
    }


    @Override
    public String getGenericDataElement8() {
        return genericDataElement8;
    }

    @Override
    public void setGenericDataElement8(final String value) {
        this.genericDataElement8 = value;
    }


    @Override
    public String getGenericDataElement9() {
        return genericDataElement9;
    }

    @Override
    public void setGenericDataElement9(final String value) {
        this.genericDataElement9 = value;
    }


    @Override
    public String getGenericDataElement10() {
        return genericDataElement10;
    }

    @Override
    public void setGenericDataElement10(final String value) {
        this.genericDataElement10 = value;
    }


    @Override
    public String getGenericDataElement11() {
        return genericDataElement11;
    }

    @Override
    public void setGenericDataElement11(final String value) {
        this.genericDataElement11 = value;
    }


    @Override
    public String getGenericDataElement12() {
        return genericDataElement12;
    }

    @Override
    public void setGenericDataElement12(final String value) {
        this.genericDataElement12 = value;
    }


    @Override
    public String getTrackingId() {
        return trackingId;
    }


    @Override
    public void setTrackingId(final String trackingId) {
        this.trackingId = trackingId;
    }


    @Override
    public String toString() {
        // Only type and serial are shown, so the token id and data are left out of the text.
        return new ToStringBuilder(this).append("type", type).append("serialId", serialId).toString();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        TokenBeanImpl other = (TokenBeanImpl) obj;
        // Two unpersisted beans are never equal, so an unpersisted bean equals only itself through
        // the identity check above.
        if (isPersisted() && other.isPersisted()) {
            return this.getTokenId().equals(other.getTokenId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash switches from identity to the id once a token id is set, so an unpersisted bean
        // placed in a hash-based collection hashes differently after it gets an id.
        if (isPersisted()) {
            return new HashCodeBuilder().append(this.getTokenId()).hashCode();
        } else {
            return super.hashCode();
        }
    }


    /**
     * A little class to manage token assignments in attributes of TokenBean
     */
    private static final class TokenAssignments implements Serializable {
        private static final long serialVersionUID = -168793770226924910L;

        /**
         * Holds at most one entry per non-null user name, because every entry comes in through
         * addAssignment.
         */
        private final List<TokenAssignment> assignments;

        private TokenAssignments() {
            assignments = new ArrayList<>();
        }

        private void addAssignment(final TokenAssignment ta) {
            // Duplicates are detected by user name. A null user is never found by
            // getAssignmentForUser, so several assignments with a null user can be added.
            if (getAssignmentForUser(ta.getUser()) != null) {
                throw new IllegalStateException("there is already an assignment for user " + ta.getUser());
            }
            assignments.add(ta);
        }

        private Collection<TokenAssignment> getAllAssignments() {
            return Collections.unmodifiableCollection(assignments);
        }

        private TokenAssignment getAssignmentForUser(final String user) {
            // A null user matches nothing, not even entries whose user is null.
            if (user == null) {
                return null;
            }
            for (TokenAssignment ta : assignments) {
                if (user.equals(ta.getUser())) {
                    return ta;
                }
            }
            return null;
        }

        /**
         * Removes every matching entry, not just the first one. A null user removes nothing.
         */
        private void removeAssignment(final String user) {
            if (user == null) {
                return;
            }
            Iterator<TokenAssignment> iter = assignments.iterator();
            while (iter.hasNext()) {
                if (user.equals(iter.next().getUser())) {
                    iter.remove();
                }
            }
        }

        private void removeAllAssignments() {
            assignments.clear();
        }

    }


    public static TokenBean newToken(final String tokenType) {
        // The token id stays null, so the bean starts unpersisted.
        return newToken(tokenType, null);
    }


    /**
     * Create a new TokenBeanImpl with the specified tokenType
     *
     * @param tokenType the token type
     * @param tokenId   the token Id, may be null
     * @return token new token bean instance
     */
    public static TokenBean newToken(final String tokenType, final String tokenId) {
        // Unlike the no-args constructor, this marks the token active, stamps generation and
        // activation with the current time and zeroes usages. Unlike
        // DefaultTokenDataProvider.createNewToken, it takes a token id instead of a serial id and
        // does not check the type.
        TokenBeanImpl token = new TokenBeanImpl();
        token.setTokenId(tokenId);
        token.setType(tokenType);
        token.setGenerationDate(new Date());
        token.setActive(true);
        token.setActivationDate(new Date());

        token.setTotalUsages(0);
        return token;
    }


}
