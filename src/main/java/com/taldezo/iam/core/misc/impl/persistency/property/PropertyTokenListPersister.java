/*
 * Maps one user's token list state to entries of a property data element that
 * PropertyPersisterBase looks up by uid, and maps it back. getTokenUserStructure reads each entry
 * with a typed getter and a default, then decodes the current and next hashed token lists with
 * TokenListHasher. updatePropertyDataElementWithTokenListData encodes and writes every field back,
 * then commits the element with updateDataElement(false). Token list entries are prefixed with the
 * selector and a dot. Context data and other credentials' delivery dates use their own keys,
 * without the prefix. The after-config-activation hook passes the configured file to the base
 * class initializer.
 */
package com.taldezo.iam.core.misc.impl.persistency.property;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.impl.persistency.SimpleTokenUserStructure;
import com.taldezo.iam.core.misc.persistency.TokenListIterator;
import com.taldezo.iam.core.misc.persistency.TokenListPersister;
import com.taldezo.iam.core.misc.persistency.TokenUserStructure;
import com.taldezo.iam.core.misc.tanserver.core.TokenListHasher;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.exception.InitializeException;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.configuration2.ex.ConfigurationException;

/**
 * A token list (matrix card, grid card TAN-list, etc.) persister that uses a properties file as storage.
 * <br/>
 * This is mainly for demo and testing. It is fully functional and can be accessed concurrently, but it is not optimized
 * for performance, and does not scale to a large number of entries. Everything is kept in memory and the whole data
 * file is read and written.
 * <br/>
 * The selector is "injected" as a prefix in front of the token list properties to differentiate them, so that
 * different credentials can be stored in the same file. It is not used for context data and other credentials
 * delivery dates.
 */
@Plugin(description =
          "<p>A token list (matrix card, grid card TAN-list, etc.) persister plugin that uses a properties file as storage.\n" +
          "The plugin is intended for demo and testing.</p>\n" +
          "<p>It is fully functional and can be accessed concurrently, but it is not optimized for performance, and does\n" +
          "not scale to a large number of entries. It keeps everything in memory and reads and writes the whole data file.</p>")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class PropertyTokenListPersister extends PropertyPersisterBase implements
      TokenListPersister, TokenListIterator {

   /**
    * Key suffixes that always follow the selector and a dot. With the default selector
    * "token-list", the active flag is stored under "token-list.token-list-active".
    */
   public static final String KEY_ACTIVE = "token-list-active";
   public static final String KEY_TOKEN_LIST = "token-list";
   public static final String KEY_NEXT_TOKEN_LIST = "next-token-list";
   public static final String KEY_DELI_DATE = "token-list-delivery-date";
   public static final String KEY_GEN_DATE = "token-list-generation-date";
   public static final String KEY_ORDERED = "token-list-ordered";
   public static final String KEY_ORDERED_USER = "token-list-ordered-user";
   public static final String KEY_ORDERED_DATE = "token-list-ordered-date";
   public static final String KEY_CHALLENGE_OPEN_SINCE = "token-list-challenge-open-since";
   public static final String KEY_UNANSWERED_CHALLENGES = "token-list-unanswered-challenges";


   /**
    * Defaults to users.properties and is handed to the base class in preprocessConfiguration, so
    * it is only read after configuration activation.
    */
   @FileProperty(
     description =
           "<p>Path to the properties file used to store the token data.</p>\n" +
                 "<p>This is either an absolute path, or a path relative to the config directory.\n" +
                 "If the file does not exist, it is created by the plugin.</p>",
     optional = true,
     defaultValue = "users.properties",
     exampleValues = { "users.properties", "tokenlist.txt" },
     assureExistence = false, isFile = true
   )
   private File file;

   /**
    * These keys are read and written as given, with no selector prefix, so several persisters
    * sharing one file can see the same columns.
    */
   @StringListProperty(description = "A list of property keys used for the context data container. All context data columns are " +
         "treated as strings.", exampleElements = {
         "givenname",
         "surname",
         "addLine1",
         "addrLine2",
         "addrLine3"
   }, optional = true)
   private List<String> contextDataKeys;

   /**
    * Kept as one raw string and handed unsplit to addOtherCredentialDeliveryDates. The example
    * "otp.cred-delivery-date,mtan.cred-delivery-date" names two keys.
    */
   @StringProperty(
     description =
           "<p>Comma-separated list of secondary keys pointing to other credential's delivery dates.</p>\n" +
                 "<p>Note that if you intend to reference properties from other persisters, you need to store them in the same file.</p>",
     optional = true,
     exampleValues = { "password-delivery-date", "otp.cred-delivery-date,mtan.cred-delivery-date"
     }
   )
   private String otherCredentialsDeliveryDates;

   /**
    * Prefix for every token list key; the annotation defaults it to "token-list".
    */
   @StringProperty(
     description =
           "<p>A selector string used in the key to store the values of this credential.\n" +
                 "This is needed to make it possible to store different credentials in the same file " +
                 "(e.g. the file with all user data).</p>\n" +
                 "<p>This selector is <i>not</i> used for context data and other credentials delivery dates.</p>",
     optional = true,
     exampleValues = { "token-list", "matrix", "tan"
     }, defaultValue = "token-list"
   )
   private String selector;


   /**
    * Any InitializeException from the base initializer propagates to the plugin lifecycle.
    */
   @AfterConfigActivation
   void preprocessConfiguration() throws InitializeException {
      super.initialize(file);
   }


   /**
    * @see TokenListPersister#getTokenUserStructure(String)
    */
   @Override
   public TokenUserStructure getTokenUserStructure(String uid) throws NotFoundException, NotUniqueException, PersisterException {
      // The lookup uses only the uid; the selector appears only in the error message.
      PropertyDataElement d = super.getElement(uid);
      if (d == null) {
         throw new NotFoundException("Token list referenced by name/id \"" + uid + "\" and selector \"" +
                                     this.selector + "\" not found.");
      }

      try {
         // Computed once so that every key below shares the same prefix.
         String sel = this.selector + ".";
         SimpleTokenUserStructure stus = new SimpleTokenUserStructure(uid);
         // Missing entries fall back to defaults: active true, ordered false, unanswered count 0,
         // and null for dates and the ordering user.
         stus.setActive(d.getBooleanDataElement(sel+KEY_ACTIVE, true));
         stus.setDeliveryDate(d.getDateDataElement(sel+KEY_DELI_DATE, null));
         stus.setLatestListGenerationDate(d.getDateDataElement(sel+KEY_GEN_DATE, null));
         stus.setOrderListFlag(d.getBooleanDataElement(sel+KEY_ORDERED, false));
         stus.setListOrderedUser(d.getStringDataElement(sel+KEY_ORDERED_USER, null));
         stus.setListOrderedDate(d.getDateDataElement(sel+KEY_ORDERED_DATE, null));
         stus.setChallengeOpenSince(d.getDateDataElement(sel+KEY_CHALLENGE_OPEN_SINCE, null));
         stus.setNumUnansweredChallenges(d.getIntDataElement(sel+KEY_UNANSWERED_CHALLENGES, 0));

         // An absent list key yields null bytes and so a null token list, rather than a decoding
         // error.
         byte[] listBytes = d.getBinaryDataElement(sel+KEY_TOKEN_LIST, null);
         try {
            stus.setTokenList(listBytes == null ? null : TokenListHasher.hashedTokenListFromBytes(listBytes));
         } catch (IOException e) {
            // The message names the CURRENT list so it can be told apart from a NEXT list failure
            // below.
            throw new PersisterException("Error parsing token list data for CURRENT token list: " + e.getMessage(), e);
         }

         byte[] nextListBytes = d.getBinaryDataElement(sel+KEY_NEXT_TOKEN_LIST, null);
         try {
            stus.setNewTokenList(nextListBytes == null ? null : TokenListHasher.hashedTokenListFromBytes(nextListBytes));
         } catch (IOException e) {
            throw new PersisterException("Error parsing token list data for NEXT token list: " + e.getMessage(), e);
         }

         // A null key list is treated as empty. Keys whose value is absent are skipped, so the
         // context data holds only entries that are present.
         for (String key : this.contextDataKeys == null ? List.<String>of() : this.contextDataKeys) {
            String value = d.getStringDataElement(key, null);
            if (value != null) {
               stus.setValueToContextData(key, value);
            }
         }

         // The base class resolves the comma-separated keys and passes the result to the setter
         // callback.
         addOtherCredentialDeliveryDates(d, this.otherCredentialsDeliveryDates,
                                         stus::setOtherCredentialsDeliveryDates);
         return stus;
      } catch (ParseException e) {
         // Raised by the typed getters when a stored value, for example a date or an int, cannot
         // be parsed.
         throw new PersisterException("Error parsing data element from properties file.", e);
      }
   }


   /**
    * @see TokenListPersister#makeTokenUserStructurePersistent(TokenUserStructure)
    */
   @Override
   public void makeTokenUserStructurePersistent(TokenUserStructure tokenUserStructure)
         throws NotFoundException, NotUniqueException, PersisterException {

      // Only existing elements are updated; an unknown uid is reported instead of creating a new
      // entry.
      PropertyDataElement d = super.getElement(tokenUserStructure.getUid());
      if (d == null) {
         throw new NotFoundException("Token list referenced by name/id \"" + tokenUserStructure.getUid() + "\" and selector \"" +
               this.selector + "\" not found for updating.");
      }
      this.updatePropertyDataElementWithTokenListData(d, tokenUserStructure);
   }


   /**
    * Writes every field into the element and then commits it once at the end. A failure while
    * encoding either token list throws before updateDataElement is reached.
    */
   private void updatePropertyDataElementWithTokenListData(PropertyDataElement dataElement, TokenUserStructure tus) throws PersisterException {
      String sel = this.selector + ".";
      try {
         // The hashed list is turned into bytes before it is stored, mirroring
         // hashedTokenListFromBytes on the read side.
         dataElement.updateStringDataElement(sel+KEY_TOKEN_LIST, TokenListHasher.hashedTokenListToBytes(tus.getTokenList()));
      } catch (IOException e1) {
         throw new PersisterException("Error encoding CURRENT token list for user/id \"" + tus.getUid() + "\" and selector \"" +
               this.selector + "\"", e1);
      }

      try {
         dataElement.updateStringDataElement(sel+KEY_NEXT_TOKEN_LIST, TokenListHasher.hashedTokenListToBytes(tus.getNewTokenList()));
      } catch (IOException e1) {
         throw new PersisterException("Error encoding NEXT token list for user/id \"" + tus.getUid() + "\" and selector \"" +
               this.selector + "\"", e1);
      }

      // Booleans, dates and ints all go through updateStringDataElement, and the typed getters in
      // getTokenUserStructure read them back.
      dataElement.updateStringDataElement(sel+KEY_ACTIVE, tus.isActive());
      dataElement.updateStringDataElement(sel+KEY_DELI_DATE, tus.getDeliveryDate());
      dataElement.updateStringDataElement(sel+KEY_GEN_DATE, tus.getLatestListGenerationDate());

      dataElement.updateStringDataElement(sel+KEY_ORDERED, tus.getOrderListFlag());
      dataElement.updateStringDataElement(sel+KEY_ORDERED_USER, tus.getListOrderedUser());
      dataElement.updateStringDataElement(sel+KEY_ORDERED_DATE, tus.getListOrderedDate());
      dataElement.updateStringDataElement(sel+KEY_CHALLENGE_OPEN_SINCE, tus.getChallengeOpenSince());
      dataElement.updateStringDataElement(sel+KEY_UNANSWERED_CHALLENGES, tus.getNumUnansweredChallenges());
      // Context columns are written without the selector prefix, taking their values from the
      // structure through the getter callback.
      updateContextDataStringColumns(dataElement, this.contextDataKeys, tus::getValueFromContextData);

      try {
         // Commits the staged changes. A ConfigurationException here is wrapped together with the
         // element id and selector.
         dataElement.updateDataElement(false);
      } catch (ConfigurationException e) {
         throw new PersisterException("Error updating data element for name/id \"" + dataElement.getId() + "\" and selector \"" +
               this.selector + "\"", e);
      }
   }


   @Override
   public List<String> getAllUserIds() throws PersisterException {
      // Returns the id of every element the base class holds, whether or not it has token list
      // entries under this selector. Stream.toList makes the result unmodifiable.
      return super.getAllElements().stream().map(PropertyDataElement::getId).toList();
   }

}
