package com.taldezo.iam.core.misc.persistency.token;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.Serializable;
import java.time.Instant;
import java.util.Date;
import java.util.Set;

/**
 * Assignment of a token to a user, including information about ordering a new token.
 */
public interface TokenAssignment extends Serializable {

   /**
    * The uid of the user the token is assigned to
    *
    * @return the uid of the user.
    */
   String getUser();

   /**
    * Updates the username of the assigned user.
    *
    * @param newUsername the new username
    */
   void changeUsernameTo(String newUsername);

   /**
    * The date the assignment was last made.
    *
    * @return the date.
    */
   @Nonnull
   Date getAssignmentDate();

   /**
    * The instant the assignment was last made as an alternative to {@link #getAssignmentDate}.
    *
    * @return the instant, not null
    */
   @Nonnull
   Instant getAssignmentInstant();

   /**
    * The user who has assigned the token.
    *
    * @return the specified user.
    */
   String getAssignmentUser();

   /**
    * Flag if the token is ordered.
    *
    * @return {@code true}, if the token is ordered, otherwise {@code false}.
    */
   boolean isOrderNew();

   /**
    * Mark the assignment instance as ordered and set the order date and user.
    *
    * @param orderer the ordering user.
    */
   void orderNew(String orderer);

   /**
    * Mark the assignment instance as ordered and set the order date and user.
    *
    * @param orderer   the ordering user.
    * @param orderDate the date the token has been ordered.
    */
   void orderNew(String orderer, Date orderDate);

   /**
    * As an alternative to {@link #orderNew(String, java.util.Date)} with an instant.
    *
    * @param orderer       the ordering user
    * @param orderedInstant the instant the token has been ordered
    */
   void orderNew(String orderer, Instant orderedInstant);

   /**
    * Mark the assignment instance as ordered and set the order date and user and the order options.
    *
    * @param orderer      the ordering user.
    * @param orderOptions the order options.
    */
   void orderNew(String orderer, Set<String> orderOptions);

   /**
    * Reset the order information, so the instance is not ordered.
    */
   void cancelOrderNew();

   /**
    * The date the token has been ordered.
    *
    * @return the date the token has been ordered or {@code null} if it hasn't been ordered.
    */
   @Nullable
   Date getOrderNewDate();

   /**
    * Return the instant the token has been ordered.
    *
    * @return the instant or {@code null} if it hasn't been ordered
    */
   @Nullable
   Instant getOrderNewInstant();

   /**
    * The user who ordered the token.
    *
    * @return the user who ordered the token.
    */
   String getOrderNewUser();

   /**
    * Options for working on new orders.
    *
    * @return the options or possibly empty.
    */
   Set<String> getOrderOptions();

   /**
    * Sets the order options.
    *
    * @param orderOptions all defined options
    */
   void setOrderOptions(Set<String> orderOptions);

   /**
    * Any data specific to the assignment.
    *
    * @return the additional information.
    */
   String getAdditionalInformation();

   /**
    * Counterpart of getAdditionalInformation. This interface sets no format for the value.
    */
   void setAdditionalInformation(String additionalInformation);

   /**
    * A comment by the assigner.
    *
    * @return comment
    */
   String getComment();

   /**
    * Counterpart of getComment, holding the assigner's free-text remark.
    */
   void setComment(String comment);
}
