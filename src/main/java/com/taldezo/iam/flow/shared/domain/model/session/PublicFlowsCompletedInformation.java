/*
 * Records the identified user and the tags of a completed public flow as a user-session-scoped
 * attribute, with two storage forms. mapify and demapify use MapifiedValues, delegating the
 * identity to UserIdentityMapifier and each tag to a TagMapifier fetched from the injector on
 * every call. deserializeSessionAttribute rebuilds the attribute from a flat string map holding
 * the user ID, the provided name and a JSON array of tags. Merging is refused.
 */
package com.taldezo.iam.flow.shared.domain.model.session;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.base.misc.json.JsonCoding;
import com.taldezo.iam.common.api.application.dependency.injection.LegacyPluginInjectorFactory;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionScopedFlowAttribute;
import com.taldezo.iam.flow.shared.domain.service.tag.TagMapifier;
import com.taldezo.iam.flow.shared.infrastructure.session.UserIdentityMapifier;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor
@Getter
@EqualsAndHashCode
@ToString
public final class PublicFlowsCompletedInformation implements UserSessionScopedFlowAttribute<PublicFlowsCompletedInformation> {

   private static final String USER_ID_KEY = "userId";
   private static final String PROVIDED_NAME_KEY = "provided";
   private static final String TAGS_KEY = "tags";

   UserIdentity userIdentity;
   Set<Tag> tags;

   @Override
   public PublicFlowsCompletedInformation mergeWith(PublicFlowsCompletedInformation newAttribute) {
      // Any merge attempt throws UnsupportedOperationException.
      throw new UnsupportedOperationException("Merging of CompletedFlowInformation is not possible.");
   }

   @Override
   public PublicFlowsCompletedInformation copyAttribute() {
      // Set.copyOf returns an unmodifiable set and throws NullPointerException if tags is null or
      // holds a null. The identity object is shared with the copy, not duplicated.
      return new PublicFlowsCompletedInformation(userIdentity, Set.copyOf(tags));
   }

   public MapifiedValues mapify() {
      var tagMapifier = LegacyPluginInjectorFactory.getInjector().getInstance(TagMapifier.class);
      return MapifiedValuesBuilder.mapifiedValues()
            .put(USER_ID_KEY, UserIdentityMapifier.mapifyUserIdentity(userIdentity))
            .putIfNotEmpty(TAGS_KEY, tags.stream().map(tagMapifier::mapifyTag).toList())
            .build();
   }

   public static PublicFlowsCompletedInformation demapify(MapifiedValues values) {
      final TagMapifier tagMapifier = LegacyPluginInjectorFactory.getInjector().getInstance(TagMapifier.class);
      return new PublicFlowsCompletedInformation(
            values.demapifyValue(USER_ID_KEY, UserIdentityMapifier::demapifyUserIdentity),
            values.demapifySet(TAGS_KEY, tagMapifier::demapifyTag)
      );
   }

   /**
    * Reads three keys; only the tags key is checked for absence before use.
    */
   public static PublicFlowsCompletedInformation deserializeSessionAttribute(Map<String, String> values) {
      final var mapifier = LegacyPluginInjectorFactory.getInjector().getInstance(TagMapifier.class);
      return new PublicFlowsCompletedInformation(
            new UserIdentity(UserId.userId(values.get(USER_ID_KEY)),
                  ProvidedUsername.providedUsernameOf(values.get(PROVIDED_NAME_KEY))),
            deserializeTags(values.get(TAGS_KEY), mapifier)
      );
   }

   private static Set<Tag> deserializeTags(String tagString, TagMapifier demapifier) {
      if (tagString == null) {
         // A missing tags key means no tags rather than an error.
         return Collections.emptySet();
      }
      // Wraps the raw tag string as the value of a one-entry JSON object, so a stored value like
      // [...] becomes {"tags": [...]} and can be read through the same demapifySet path as
      // demapify. The string is inserted unescaped, so it must itself be valid JSON.
      final var mapified = new MapifiedValues(JsonCoding.fromJson(String.format("{\"%s\": %s}", TAGS_KEY, tagString)));
      return mapified.demapifySet(TAGS_KEY, demapifier::demapifyTag);
   }
}
