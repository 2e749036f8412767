/*
 * Holds a flow's passwords, each under a PasswordAttributeKey, as one immutable value and converts
 * them to and from string-keyed maps. All three factories go through the constructor, and
 * Map.copyOf there makes the held map unmodifiable and throws NullPointerException on a null key
 * or password. mergeWith builds a new instance and changes neither side. mapify, demapify and
 * deserializeSessionAttribute form the string-keyed round trip, using PasswordAttributeKey.getKey
 * for keys and Password.getValue for values.
 */
package com.taldezo.iam.flow.shared.domain.model.password;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.misc.collection.IamMaps;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.common.domain.model.password.PasswordImpl;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionScopedFlowAttribute;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import lombok.Value;

@Value
public class PasswordFlowSessionAttribute implements UserSessionScopedFlowAttribute<PasswordFlowSessionAttribute> {

   private static final ELogger LOG = ELoggerFactory.getLogger(PasswordFlowSessionAttribute.class);

   public static PasswordFlowSessionAttribute passwordFlowSessionAttribute(Map<PasswordAttributeKey, Password> passwords) {
      return new PasswordFlowSessionAttribute(passwords);
   }

   public static PasswordFlowSessionAttribute passwordFlowSessionAttribute(PasswordAttributeKey key, Password password) {
      return new PasswordFlowSessionAttribute(Map.of(key, password));
   }

   public static PasswordFlowSessionAttribute passwordFlowSessionAttribute() {
      return passwordFlowSessionAttribute(Collections.emptyMap());
   }

   Map<PasswordAttributeKey, Password> passwords;

   public PasswordFlowSessionAttribute(Map<PasswordAttributeKey, Password> passwords) {
      this.passwords = Map.copyOf(passwords);
   }

   @Override
   public String toString() {
      // Only key names are printed, so password values stay out of any log that renders this
      // object.
      return MoreObjects.toStringHelper(PasswordFlowSessionAttribute.class)
            .add("keys", passwords.keySet().stream().map(PasswordAttributeKey::getKey).collect(Collectors.toList()))
            .toString();
   }

   @Override
   public PasswordFlowSessionAttribute copyAttribute() {
      return new PasswordFlowSessionAttribute(getPasswords());
   }

   public Optional<Password> findPassword(PasswordAttributeKey key) {
      return Optional.ofNullable(passwords.get(key));
   }

   @Override
   public PasswordFlowSessionAttribute mergeWith(PasswordFlowSessionAttribute newAttribute) {
      // logCollidedKey is passed to IamMaps.mergeMaps as its callback for collided keys, and the
      // result goes through the factory, so it is copied again.
      final Map<PasswordAttributeKey, Password> merged = IamMaps.mergeMaps(passwords, newAttribute.getPasswords(), this::logCollidedKey);
      return passwordFlowSessionAttribute(merged);
   }

   private void logCollidedKey(PasswordAttributeKey key) {
      LOG.debug("Replacing password attribute for key [" + key + "]");
   }

   public MapifiedValues mapify() {
      // If two keys share a getKey string, Collectors.toMap throws IllegalStateException, and a
      // null password value throws NullPointerException.
      return new MapifiedValues(passwords.entrySet().stream()
            .collect(Collectors.toMap(e -> e.getKey().getKey(), e -> e.getValue().getValue())));
   }

   public static PasswordFlowSessionAttribute demapify(MapifiedValues values) {
      // Entries with a null or empty key are dropped, and every remaining value must be a String
      // or the cast throws ClassCastException.
      return passwordFlowSessionAttribute(values.asMap().entrySet().stream()
            .filter(e -> !Strings.isNullOrEmpty(e.getKey()))
            .collect(Collectors.toMap(e -> PasswordAttributeKey.passwordAttributeKey(e.getKey()), e -> PasswordImpl.passwordOf((String) e.getValue()))));
   }

   public static PasswordFlowSessionAttribute deserializeSessionAttribute(Map<String, String> rawValues) {
      return passwordFlowSessionAttribute(rawValues.entrySet().stream()
            .filter(e -> !Strings.isNullOrEmpty(e.getKey()))
            .collect(fromRawKeyValues()));
   }

   /**
    * Used by deserializeSessionAttribute, where values already arrive as strings, so no cast is
    * needed as it is in demapify.
    */
   private static Collector<Map.Entry<String, String>, ?, Map<PasswordAttributeKey, Password>> fromRawKeyValues() {
      return Collectors.toMap(e -> PasswordAttributeKey.passwordAttributeKey(e.getKey()), e -> PasswordImpl.passwordOf(e.getValue()));
   }

}
