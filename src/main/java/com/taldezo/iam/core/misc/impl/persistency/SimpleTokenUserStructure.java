package com.taldezo.iam.core.misc.impl.persistency;

import com.taldezo.iam.core.misc.persistency.TokenUserStructure;
import com.taldezo.iam.core.misc.tanserver.core.HashedTokenList;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Token user structure implementation with Getters and Setters.
 */
public class SimpleTokenUserStructure implements TokenUserStructure {

   private final String uid;
   private HashedTokenList tokenList;
   private HashedTokenList newTokenList;
   /**
    * New structures start active; cloneTokenUserStructure copies the current value rather than
    * resetting it.
    */
   private boolean active = true;
   private Date challengeOpenSince;
   private int numUnansweredChallenges;
   private boolean listOrdered;
   private String listOrderedUser;
   private Date listOrderedDate;

   private Date deliveryDate;
   private Date[] otherCredentialsDeliveryDates;
   private Date latestListGenerationDate;

   /**
    * This is the live map handed out by getContextDataContainer, so changes made through the
    * returned map change this structure.
    */
   private Map<String, Object> contextDataContainer = new HashMap<>();


   /**
    * Constructor. Delivery dates are not set and the token list is null.
    *
    * @param uid user id
    * @throws IllegalArgumentException if the uid is null
    */
   public SimpleTokenUserStructure(String uid) {
      // The uid is final and cloneTokenUserStructure passes it back into this constructor, so
      // every instance, clones included, has a non-null uid.
      if (uid == null) {
         throw new IllegalArgumentException("uid null");
      }
      this.uid = uid;
   }


   /**
    * Returns the uid that identifies the user.
    *
    * @return the uid of the persistent user
    */
   @Override
   public String getUid() {
      return uid;
   }


   /**
    * Returns the token list of the user.
    *
    * @return the token list of the user; it may be null
    */
   @Override
   public HashedTokenList getTokenList() {
      return tokenList;
   }


   /**
    * Sets the token list to the given list.
    *
    * @param list a token list
    */
   @Override
   public void setTokenList(HashedTokenList list) {
      tokenList = list;
   }


   /**
    * Returns the new token list of the user which is going to replace the existing token list during the list reset.
    *
    * @return the new token list of user; may be null
    */
   @Override
   public HashedTokenList getNewTokenList() {
      return newTokenList;
   }


   /**
    * Sets the new token list to the given list.
    *
    * @param list - token list; it may be null
    */
   @Override
   public void setNewTokenList(HashedTokenList list) {
      newTokenList = list;
   }


   /**
    * Checks if the token list of the user is active.
    *
    * @return true if the token list is active; otherwise false
    */
   @Override
   public boolean isActive() {
      return active;
   }


   /**
    * Sets the list status "active".
    *
    * @param status list status; true means active, false means inactive.
    */
   @Override
   public void setActive(boolean status) {
      active = status;
   }


   /**
    * Get timestamp of open challenge
    *
    * @return the timestamp when an open challenge was registered
    */
   @Override
   public Date getChallengeOpenSince() {
      return challengeOpenSince;
   }


   /**
    * Sets the timestamp indicating when the current challenge was opened.
    *
    * @param timestamp the timestamp to be set
    */
   @Override
   public void setChallengeOpenSince(Date timestamp) {
      challengeOpenSince = timestamp;
   }


   /**
    * Returns the number of unanswered challenges.
    *
    * @return the integer value for the count
    */
   @Override
   public int getNumUnansweredChallenges() {
      return numUnansweredChallenges;
   }


   /**
    * Sets the number of unanswered challenges to the given value.
    *
    * @param numUnansweredChallenges the number of unanswered challenges
    */
   @Override
   public void setNumUnansweredChallenges(int numUnansweredChallenges) {
      this.numUnansweredChallenges = numUnansweredChallenges;
   }


   /**
    * Increases the number of unanswered challenges by one.
    */
   @Override
   public void increaseUnansweredChallengesCount() {
      // There is no upper bound here; the count only returns to zero through
      // resetOpenChallengeTimestampAndCount or the setter.
      numUnansweredChallenges++;
   }


   /**
    * Resets the number of unanswered challenges and the timestamp that indicates when a challenge was opened
    */
   @Override
   public void resetOpenChallengeTimestampAndCount() {
      // Timestamp and count are cleared together so a closed challenge never leaves a leftover
      // count behind.
      challengeOpenSince = null;
      numUnansweredChallenges = 0;
   }


   /**
    * Returns the flag that shows if ordering the list is pending.
    *
    * @return true if a list is pending ordering, otherwise false.
    */
   @Override
   public boolean getOrderListFlag() {
      return listOrdered;
   }


   /**
    * Sets a flag indicating whether a list is pending ordering.
    *
    * @param status false to reset not-sent list order; true for sending list order
    */
   @Override
   public void setOrderListFlag(boolean status) {
      listOrdered = status;
   }


   /**
    * Returns the timestamp when the list was or will be delivered
    *
    * @return the timestamp when the list was or will be delivered, may be null.
    */
   @Override
   public Date getDeliveryDate() {
      return deliveryDate;
   }


   /**
    * Sets the timestamp when the list was or will be delivered
    *
    * @param date the timestamp when the list was or will be delivered
    */
   @Override
   public void setDeliveryDate(Date date) {
      deliveryDate = date;
   }


   /**
    * Returns the timestamps when other credentials than the token have been delivered
    *
    * @return the timestamps when other credentials have been delivered. null and empty cases have to be handled
    * appropriately
    */
   @Override
   public Date[] getOtherCredentialsDeliveryDates() {
      // Returns the stored array itself, not a copy, so writing into it changes this structure.
      return otherCredentialsDeliveryDates;
   }


   /**
    * Sets the timestamps when other credentials than the token have been delivered
    *
    * @param dates the timestamps when other credentials have been delivered
    */
   public void setOtherCredentialsDeliveryDates(Date[] dates) {
      if (dates == null) {
         otherCredentialsDeliveryDates = null;
      }
      else {
         // The array is copied so later changes to the caller's array do not show up here. The
         // Date elements are still shared with the caller.
         otherCredentialsDeliveryDates = dates.clone(); //NOPMD - avoid AccessorClassGeneration, clone is ok
      }
   }


   /**
    * Returns the timestamp of the latest token list generation or null if no list has been generated yet.
    *
    * @return the timestamp of the latest list generation or null if no list has been generated yet.
    */
   @Override
   public Date getLatestListGenerationDate() {
      return latestListGenerationDate;
   }


   /**
    * Sets the timestamp to the latest token list generation or null if no list has been generated yet..
    *
    * @param date the timestamp of the latest list generation or null if no list has been generated yet.
    */
   public void setLatestListGenerationDate(Date date) {
      latestListGenerationDate = date;
   }


   /**
    * Gets the map that contains any context data.
    *
    * @return the data container
    */
   @Override
   public Map<String, Object> getContextDataContainer() {
      return contextDataContainer;
   }


   /**
    * Put a value into context data.
    *
    * @param name  - key for the value
    * @param value - value for the key
    * @throws IllegalArgumentException if key is null
    */
   @Override
   public void setValueToContextData(String name, Object value) {
      if (name == null) {
         throw new IllegalArgumentException("name null");
      }
      // Null values are accepted, so a null from getValueFromContextData can mean either a missing
      // key or a stored null.
      contextDataContainer.put(name, value);
   }


   /**
    * Get a value from context data.
    *
    * @param key for the value
    * @return the value for the key
    * @throws IllegalArgumentException if key is null
    */
   @Override
   public Object getValueFromContextData(String key) {
      if (key == null) {
         throw new IllegalArgumentException("key null");
      }
      return contextDataContainer.get(key);
   }


   @Override
   public String toString() {
      final StringBuilder res = new StringBuilder();
      res.append("token user structure - uid = \"").append(uid).append("\"");
      res.append(", list active = ").append(active);
      res.append(", num unanswered challenges = ").append(numUnansweredChallenges);
      res.append(", challenge open since = ").append(challengeOpenSince == null ? "[null]" : challengeOpenSince);
      res.append(", list delivery date = ").append(deliveryDate == null ? "[null]" : deliveryDate);
      // A null array and an empty array both print NONE.
      if (otherCredentialsDeliveryDates == null || otherCredentialsDeliveryDates.length <= 0) {
         res.append(", other credential's delivery dates: NONE");
      }
      else {
         final StringBuilder sb = new StringBuilder();
         // Dates are joined with a bare comma and no space; two dates print as "d1,d2".
         for (int i = 0; i < otherCredentialsDeliveryDates.length; i++) {
            sb.append(otherCredentialsDeliveryDates[i]);
            if (i + 1 < otherCredentialsDeliveryDates.length) {
               sb.append(',');
            }
         }
         res.append(", other credentials delivery dates = ").append(sb);
      }
      res.append(", new list ordered flag = ").append(listOrdered);
      // Without a list this prints "[no list]". With a list and no used token, the token part
      // prints "[none]".
      res.append(", token list: ").append(tokenList == null ? "[no list]" :
            tokenList.getNumberOfUnusedTokens() + " unused tokens / " + tokenList.getNumberOfTokens() +
            " total tokens, lastest used token = \"" + (tokenList.getLatestUsedToken() == null ? "[none]" : tokenList.getLatestUsedToken().getValue())
            + '"');
      res.append(", new token list: ").append(newTokenList == null ? "[no list]" : newTokenList.getNumberOfTokens() + " tokens");
      return res.toString();
   }


   /**
    * Returns a clone of the token user structure; token lists and other credentials delivery dates are copied.
    *
    * @return clone of the token user structure
    */
   @Override
   public TokenUserStructure cloneTokenUserStructure() {
      // Token lists are cloned through cloneHashedTokenList. Each entry of the other-credentials
      // date array is cloned as well. The single Date fields and the listOrderedUser string are
      // copied by reference.
      final SimpleTokenUserStructure res = new SimpleTokenUserStructure(uid);
      res.tokenList = tokenList == null ? null : tokenList.cloneHashedTokenList();
      res.newTokenList = newTokenList == null ? null : newTokenList.cloneHashedTokenList();
      res.active = active;
      res.listOrdered = listOrdered;
      res.listOrderedUser = listOrderedUser;
      res.listOrderedDate = listOrderedDate;
      res.deliveryDate = deliveryDate;
      if (otherCredentialsDeliveryDates == null) {
         res.otherCredentialsDeliveryDates = null;
      }
      else {
         // Null entries stay null, so the clone keeps the same length and positions as the source
         // array.
         res.otherCredentialsDeliveryDates = new Date[otherCredentialsDeliveryDates.length];
         for (int i = 0; i < otherCredentialsDeliveryDates.length; i++) {
            final Date d = otherCredentialsDeliveryDates[i];
            res.otherCredentialsDeliveryDates[i] = d == null ? null : (Date) d.clone();
         }
      }
      res.latestListGenerationDate = latestListGenerationDate;
      res.numUnansweredChallenges = numUnansweredChallenges;
      res.challengeOpenSince = challengeOpenSince;
      // A fresh map lets the clone add or remove keys without affecting the original. The values
      // themselves are shared, not copied.
      res.contextDataContainer = new HashMap<>();
      res.contextDataContainer.putAll(contextDataContainer);
      return res;
   }


   @Override
   public Date getListOrderedDate() {
      return listOrderedDate;
   }


   @Override
   public void setListOrderedDate(Date listOrderedDate) {
      this.listOrderedDate = listOrderedDate;
   }


   @Override
   public String getListOrderedUser() {
      return listOrderedUser;
   }


   @Override
   public void setListOrderedUser(String orderedBy) {
      this.listOrderedUser = orderedBy;
   }


   /**
    * Sets the ordered new list flag and sets the list ordered user and datetime
    *
    * @param orderedBy the user who ordered the list
    */
   @Override
   public void orderNewList(String orderedBy) {
      // The flag, the user and the date are always set together; the date is the moment of this
      // call.
      listOrdered = true;
      listOrderedUser = orderedBy;
      listOrderedDate = new Date();
   }


   /**
    * Resets the ordered new list flag, the list ordered user and the list ordered date
    */
   @Override
   public void resetOrderedList() {
      // Clears all three ordering fields together, unlike setOrderListFlag, which changes only the
      // flag.
      listOrdered = false;
      listOrderedUser = null;
      listOrderedDate = null;
   }

}
