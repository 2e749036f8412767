package com.taldezo.iam.core.misc.persistency.token;

import com.taldezo.iam.core.domain.model.token.TokenUsage;
import com.taldezo.iam.core.misc.util.DateRange;

import jakarta.annotation.Nullable;

import java.io.Serializable;
import java.time.Instant;
import java.util.Collection;
import java.util.Date;

/**
 * This data bean encapsulates token data.
 */
public interface TokenBean extends Serializable {

   /**
    * The unique id of the token.
    *
    * @return the token id
    */
   String getTokenId();

   /**
    * Flag whether the token is persisted.
    *
    * @return whether the token is persisted
    */
   boolean isPersisted();

   /**
    * The type of the token.
    *
    * @return the token type
    */
   String getType();

   /**
    * Counterpart of getType.
    */
   void setType(String type);

   /**
    * The serial id of the token.
    *
    * @return the serial id.
    */
   String getSerialId();

   /**
    * Counterpart of getSerialId. The serial id is distinct from getTokenId, the unique id.
    */
   void setSerialId(String serialId);

   /**
    * This is the current state as set by setActive. It is separate from the activation date or
    * instant, which record the first activation.
    */
   boolean isActive();

   /**
    * Sets the current token state.
    *
    * @param active valid <i>active</i> state
    */
   void setActive(boolean active);

   /**
    * Date variant of {@link #getActivationInstant()}.
    *
    * @return activation date
    */
   @Nullable
   Date getActivationDate();

   /**
    * Date when a token has first been activated.
    *
    * @return activation instant if any
    */
   @Nullable
   Instant getActivationInstant();

   /**
    * Sets the activation date.
    *
    * @param activationDate set to null to clear
    */
   void setActivationDate(@Nullable Date activationDate);

   /**
    * Instant form of setActivationDate. Both describe the same first-activation moment, and null
    * clears it.
    */
   void setActivationInstant(@Nullable Instant activationInstant);

   /**
    * The validity range of the token.
    *
    * @return the validity range
    */
   DateRange getValidityRange();

   /**
    * Counterpart of getValidityRange.
    */
   void setValidityRange(DateRange validityRange);

   /**
    * The date the token was generated.
    *
    * @return the date the token was generated
    */
   @Nullable
   Date getGenerationDate();

   /**
    * Returns the instant the token was generated.
    *
    * @return the instant, or null if it is missing
    */
   @Nullable
   Instant getGenerationInstant();

   /**
    * Sets the date the token was generated.
    *
    * @param generationDate set to null to clear
    */
   void setGenerationDate(@Nullable Date generationDate);

   /**
    * Instant form of setGenerationDate. Null clears the generation moment.
    */
   void setGenerationInstant(@Nullable Instant generationInstant);

   /**
    * First token usage.
    *
    * @return first usage date
    */
   @Nullable
   Date getFirstUsageDate();

   /**
    * First token usage as an alternative to {@link #getFirstUsageDate}.
    *
    * @return first usage instant
    */
   @Nullable
   Instant getFirstUsageInstant();

   /**
    * Sets the first usage date.
    *
    * @param firstUsageDate set to null to clear
    */
   void setFirstUsageDate(@Nullable Date firstUsageDate);

   /**
    * As an alternative to {@link #setFirstUsageDate}.
    *
    * @param firstUsageInstant first usage
    */
   void setFirstUsageInstant(@Nullable Instant firstUsageInstant);

   /**
    * The date the token was latest used.
    *
    * @return date of latest usage
    */
   @Nullable
   Date getLatestUsageDate();

   /**
    * Null clears the latest usage. handleLatestUsage is the call that also marks the token as
    * used.
    */
   void setLatestUsageDate(@Nullable Date latestUsageDate);

   /**
    * As an alternative to {@link #getLatestUsageDate()}.
    *
    * @return instant of latest usage
    */
   @Nullable
   Instant getLatestUsageInstant();

   /**
    * Instant form of setLatestUsageDate, describing the same moment.
    */
   void setLatestUsageInstant(@Nullable Instant latestUsageInstant);

   /**
    * The number of times the token was used.
    *
    * @return total usages
    */
   int getTotalUsages();

   /**
    * This is a count of uses, unlike getTokenUsage, which is the purpose the token serves.
    */
   void setTotalUsages(int totalUsages);

   /**
    * Mark the token as used with a preset date.
    *
    * @param date of latest usage
    */
   void handleLatestUsage(Date date);

   /**
    * Utility method to check if this token is assigned to the user defined by his id.
    *
    * @param userId user to check
    * @return {@code true}, if this token is assigned to the user.
    */
   boolean isAssigned(String userId);

   /**
    * Get an opaque id used for tracking.
    *
    * @return the token tracking id
    */
   String getTrackingId();

   /**
    * Set an opaque id that will be used for tracking.
    *
    * @param trackingId the tracking id
    */
   void setTrackingId(String trackingId);

   /**
    * Returns the id of the token, this token is an successor of.
    *
    * @return the previous token's id.
    */
   String getObsoletesTokenId();

   /**
    * Set the id of the token, this token is an successor of.
    *
    * @param obsoletesTokenId id of the predecessor token.
    */
   void setObsoletesTokenId(String obsoletesTokenId);

   /**
    * Get the assignments.
    *
    * @return the assignments
    */
   Collection<TokenAssignment> getAssignments();

   /**
    * Add an assignment.
    *
    * @param assignment the assignment
    */
   void addTokenAssignment(TokenAssignment assignment);

   /**
    * Bulk form of addTokenAssignment. It accepts collections of any TokenAssignment subtype.
    */
   void addTokenAssignments(Collection<? extends TokenAssignment> assignments);

   /**
    * Adds an assignment for the given user by this assigner.
    *
    * @param userId        to assign
    * @param assignmentUser assigner
    */
   void assign(String userId, String assignmentUser);

   /**
    * Removes the assignment for the given user.
    *
    * @param userId to unassign from
    */
   void unassign(String userId);

   /**
    * Unassign all assignment from this tokens assignment list.
    */
   void unassignAll();

   /**
    * Get the assignment of the token for a user.
    *
    * @param userId the user
    * @return the assignment.
    */
   TokenAssignment getAssignmentForUser(String userId);

   /**
    * Any field specific to a token type that needs to be stored also.
    *
    * @return the token specific data
    */
   String getTokenData();

   /**
    * Counterpart of getTokenData, the field specific to the token type.
    */
   void setTokenData(String data);

   /**
    * The id of the token activated by this token.
    *
    * @return the activated token id.
    */
   String getActivatesTokenId();

   /**
    * Counterpart of getActivatesTokenId.
    */
   void setActivatesTokenId(String activatesTokenId);

   /**
    * The usage this token is mainly used for, not how often it has been used so far.
    *
    * @return the usage for that this token is mainly used for.
    */
   TokenUsage getTokenUsage();

   /**
    * Generic data elements for any further data that needs to be stored.
    *
    * @return the field.
    */
   String getGenericDataElement1();

   /**
    * Slots 1 to 12 hold generic data. This interface gives none of them a fixed meaning.
    */
   void setGenericDataElement1(String value);

   String getGenericDataElement2();

   void setGenericDataElement2(String value);

   String getGenericDataElement3();

   void setGenericDataElement3(String value);

   String getGenericDataElement4();

   void setGenericDataElement4(String value);

   String getGenericDataElement5();

   void setGenericDataElement5(String value);

   String getGenericDataElement6();

   void setGenericDataElement6(String value);

   String getGenericDataElement7();

   void setGenericDataElement7(String value);

   String getGenericDataElement8();

   void setGenericDataElement8(String value);

   String getGenericDataElement9();

   void setGenericDataElement9(String value);

   String getGenericDataElement10();

   void setGenericDataElement10(String value);

   String getGenericDataElement11();

   void setGenericDataElement11(String value);

   String getGenericDataElement12();

   void setGenericDataElement12(String value);

   /**
    * Redeclared to make value equality part of the bean contract.
    */
   @Override
   boolean equals(Object obj);

   /**
    * It must stay consistent with equals: equal beans need equal hash codes for hash-based
    * collections to work.
    */
   @Override
   int hashCode();
}
