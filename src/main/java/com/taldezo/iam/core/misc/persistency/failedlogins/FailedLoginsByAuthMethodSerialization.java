/*
 * Converts a map from authentication method to failed-login info into a JSON object keyed by
 * method id, and back again, through one shared mapper that has four custom serializers, four
 * deserializers counted as two pairs, and the Java time module. On write, entries with a zero
 * count are dropped, and each value becomes an object with failedAttempts and an optional
 * latestFailedAttempt written as ISO-8601 text at UTC. On read, each value may be such an object
 * or a bare number from the older format; zero counts are dropped again. Jackson and cast failures
 * reach callers wrapped in ViolationException.
 */
package com.taldezo.iam.core.misc.persistency.failedlogins;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.api.domain.model.authentication.failed.FailedLoginsByAuthMethod;
import com.taldezo.iam.common.api.domain.model.authentication.failed.FailedLoginsInfo;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.core.misc.impl.authen.AuthenticationMethodFactory;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Custom JSON serialization for {@link FailedLoginsByAuthMethod}. It also reads the old representation, in which each
 * authentication method was mapped to a plain count of failed attempts.
 */
public final class FailedLoginsByAuthMethodSerialization {
   /**
    * Built once when the class loads and never reconfigured afterwards, so the two public methods
    * can share it across threads.
    */
   private static final ObjectMapper MAPPER = newObjectMapper();

   private FailedLoginsByAuthMethodSerialization() {
   }

   /**
    * A null, empty or whitespace-only string yields an empty instance without touching the mapper.
    */
   public static FailedLoginsByAuthMethod failedLoginsFromJsonString(@Nullable String jsonString) {
      var instance = new FailedLoginsByAuthMethod();

      if (StringUtils.isBlank(jsonString)) {
         return instance;
      }

      // exceptions may come from both Jackson and from the designated deserializers/modules
      try {
         // The registered FailedLoginsByAuthMethodDeserializer handles this read, so the value
         // conversion and zero-count filtering below apply.
         return MAPPER.reader().forType(FailedLoginsByAuthMethod.class).readValue(jsonString);
      } catch (IOException | ClassCastException e) {
         // Both failure kinds become an unchecked ViolationException with the original as its
         // cause.
         throw new ViolationException(e);
      }
   }

   /**
    * An instance whose counts are all zero is written as "{}", because the serializer drops those
    * entries.
    */
   public static String failedLoginsToJsonString(FailedLoginsByAuthMethod instance) {
      try {
         return MAPPER.writer().writeValueAsString(instance);
      } catch (JsonProcessingException e) {
         throw new ViolationException(e);
      }
   }

   private static ObjectMapper newObjectMapper() {
      var result = new ObjectMapper();

      result.registerModule(newSerializationModule());
      result.registerModule(new JavaTimeModule());
      // Without this, the OffsetDateTime in FailedLoginsInfoSerializable would be written as a
      // numeric timestamp instead of ISO-8601 text.
      result.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

      return result;
   }

   private static com.fasterxml.jackson.databind.Module newSerializationModule() {
      var result = new SimpleModule();

      result.addSerializer(FailedLoginsInfo.class, new FailedLoginsInfoSerializer());
      result.addDeserializer(FailedLoginsInfo.class, new FailedLoginsInfoDeserializer());
      result.addSerializer(FailedLoginsByAuthMethod.class, new FailedLoginsByAuthMethodSerializer());
      result.addDeserializer(FailedLoginsByAuthMethod.class, new FailedLoginsByAuthMethodDeserializer());

      return result;
   }

   private static class FailedLoginsByAuthMethodDeserializer extends StdDeserializer<FailedLoginsByAuthMethod> {
      FailedLoginsByAuthMethodDeserializer() {
         super(FailedLoginsByAuthMethod.class);
      }

      @Override
      public FailedLoginsByAuthMethod deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
         // The anonymous subclass keeps the generic value type, so each map value goes through
         // FailedLoginsInfoDeserializer instead of being read as a plain map.
         final TypeReference<Map<String, FailedLoginsInfo>> typeRef = new TypeReference<>() {};
         Map<String, FailedLoginsInfo> serializable = parser.readValueAs(typeRef);

         var result = new FailedLoginsByAuthMethod();
         // Each string key is turned back into a method by AuthenticationMethodFactory, the
         // reverse of the getId() used when writing.
         serializable.entrySet().stream()
                     // ignore zero counts, as serialization excludes them
                     .filter(e -> e.getValue().getCount() > 0)
                     .forEach(e -> result.putFailedLoginsForMethod(
                           AuthenticationMethodFactory.authMethodFor(e.getKey()), e.getValue()));

         return result;
      }
   }

   private static class FailedLoginsByAuthMethodSerializer extends StdSerializer<FailedLoginsByAuthMethod> {
      FailedLoginsByAuthMethodSerializer() {
         super(FailedLoginsByAuthMethod.class);
      }

      @Override
      public void serialize(FailedLoginsByAuthMethod value, JsonGenerator gen, SerializerProvider provider)
            throws IOException {
         // Writing the converted map back through the mapper makes each value use
         // FailedLoginsInfoSerializer.
         gen.writeObject(toSerializable(value.getFailedLoginsByAuthMethod()));
      }

      private static Map<String, FailedLoginsInfo> toSerializable(
            Map<AuthenticationMethod, FailedLoginsInfo> failedLoginsByMethod) {
         return failedLoginsByMethod.entrySet().stream()
                                    // ignore zero counts
                                    .filter(e -> e.getValue().getCount() > 0)
                                    .collect(Collectors.toMap(e -> e.getKey().getId(), Map.Entry::getValue));
      }

   }

   private static class FailedLoginsInfoDeserializer extends StdDeserializer<FailedLoginsInfo> {
      FailedLoginsInfoDeserializer() {
         super(FailedLoginsInfo.class);
      }

      @Override
      public FailedLoginsInfo deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
         // The current token decides the format. {"pwd":{"failedAttempts":3}} takes the object
         // path, and {"pwd":3} takes the number path; both give a count of 3 with no latest
         // attempt.
         return parser.isExpectedStartObjectToken() ? parseNewFormat(parser) : parseOldFormat(parser);
      }

      private static FailedLoginsInfo parseOldFormat(JsonParser parser) throws IOException {
         // Reads the current scalar token as an int, and the parser throws if that token is not
         // numeric.
         return new FailedLoginsInfo(parser.getIntValue());
      }

      private static FailedLoginsInfo parseNewFormat(JsonParser parser) throws IOException {
         var serializable = parser.readValueAs(FailedLoginsInfoSerializable.class);
         return toDomainModel(serializable);
      }

      private static FailedLoginsInfo toDomainModel(FailedLoginsInfoSerializable serializable) {
         // A missing failedAttempts property leaves the int default of 0, and the map deserializer
         // then discards that entry.
         int count = serializable.getFailedAttempts();
         var latestFailedAttempt = serializable.getLatestFailedAttempt();
         if (latestFailedAttempt == null) {
            return new FailedLoginsInfo(count);
         }
         // Only the instant is kept, so a stored value of 10:00+02:00 becomes the instant 08:00Z.
         return new FailedLoginsInfo(count, latestFailedAttempt.toInstant());
      }

   }

   private static class FailedLoginsInfoSerializer extends StdSerializer<FailedLoginsInfo> {
      FailedLoginsInfoSerializer() {
         super(FailedLoginsInfo.class);
      }

      @Override
      public void serialize(FailedLoginsInfo value, JsonGenerator gen, SerializerProvider provider) throws IOException {
         gen.writeObject(fromDomainModel(value));
      }

      private static FailedLoginsInfoSerializable fromDomainModel(FailedLoginsInfo failedLoginsInfo) {
         @Nullable OffsetDateTime serializableLatestFailedAttempt = failedLoginsInfo.getLatest()
                                                                                     .map(i -> i.atOffset(ZoneOffset
                                                                                           .UTC))
                                                                                     .orElse(null);
         return new FailedLoginsInfoSerializable(failedLoginsInfo.getCount(), serializableLatestFailedAttempt);
      }

   }

   /**
    * Lombok supplies the accessors and the no-arg constructor Jackson uses when reading, and the
    * all-args constructor fromDomainModel calls; the field names become the JSON property names.
    */
   @Data
   @NoArgsConstructor
   @AllArgsConstructor
   private static class FailedLoginsInfoSerializable {
      private int failedAttempts;

      // omitted from the JSON when null
      @JsonInclude(JsonInclude.Include.NON_NULL)
      @Nullable
      private OffsetDateTime latestFailedAttempt;
   }
}
