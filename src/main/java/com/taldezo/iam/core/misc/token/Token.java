package com.taldezo.iam.core.misc.token;

import com.taldezo.iam.core.misc.persistency.token.TokenAssignment;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.util.DateRange;

import java.util.Collection;
import java.util.Date;

/**
 * Internal base interface for all concrete token implementations. A token represents an authentication token for a user.
 */
public interface Token
{

    /**
     * Returns the token id under which it is persisted in the persistency layer.
     *
     * @return see above
     */
    String getId();

    /**
     * Returns the type of this token (i.e. what kind of token does this represent).
     *
     * @return see above
     */
    String getType();

    /**
     * The serial ID of this token.
     *
     * @return serial ID
     */
    String getSerialId();

    /**
     * Checks whether this token is activated or not.
     *
     * @return whether this token is active or not
     */
    boolean isActive();

    /**
     * Updates the activation status of this token. When switching from inactive to active, the activation date is set to the current time if it is
     * <code>null</code>.
     *
     * @param newActive
     *            wanted state
     */
    void setActive(boolean newActive);

    /**
     * Returns the point of time when this token was activated the first time.
     *
     * @return see above, or <code>null</code> if this token was never active so far
     */
    Date getActivationDate();

    /**
     * Resets the activation date.
     */
    void resetActivationDate();

    /**
     * Returns the exact start time and end time when this token is valid.
     *
     * @return exact start and end time
     */
    DateRange getValidityRange();

    /**
     * Updates the exact start and end time of this token.
     *
     * @param range
     *            exact start and end time as wanted
     */
    void setValidityRange(DateRange range);

    /**
     * Returns the point of time this token was generated at.
     *
     * @return see above
     */
    Date getGenerationDate();

    /**
     * Updates the generation date.
     *
     * @param date
     *            date to set
     */
    void setGenerationDate(Date date);

    /**
     * Returns the point of time when that token was used for the first time.
     *
     * @return see above
     */
    Date getFirstUsageDate();

    /**
     * Returns the point of time when that token was used for the most recent time.
     *
     * @return see above
     */
    Date getLatestUsageDate();

    /**
     * Returns the total number of usages of this token.
     *
     * @return see above
     */
    int getTotalUsages();

    /**
     * Updates the date of the last usage of that token.
     *
     * @param date
     *            date of latest usage
     */
    void handleLatestUsage(Date date);

    /**
     * Returns the tracking id registered for this token.
     *
     * @return tracking id; may be <code>null</code>
     */
    String getTrackingId();

    /**
     * Updates the tracking id of a token.
     *
     * @param trackingId
     *            tracking id. May be <code>null</code> (i.e. remove tracking id).
     */
    void setTrackingId(String trackingId);

    /**
     * Retrieves the ID of the token that this token obsoletes.
     *
     * @return see above
     */
    String getObsoletesTokenId();

    /**
     * Returns whether this token is assigned to a user with that same id, or not.
     *
     * @param user
     *            user id, or <code>null</code>
     * @return see description
     */
    boolean isAssigned(String user);

    /**
     * Returns whether this token is assigned to a user, or not.
     *
     * @return see description
     */
    boolean isAssigned();

    /**
     * @return the assignments for that token
     */
    Collection<TokenAssignment> getAssignments();

    /**
     * Gets the assignment entry for the given user id.
     *
     * @param user
     *            user id
     *
     * @return assignment entry for user for this token, or <code>null</code> if the user is not assigned to this token.
     */
    TokenAssignment getAssignmentForUser(String user);

    /**
     * Returns the token bean used for persisting this token.
     */
    TokenBean getDelegate();
}
