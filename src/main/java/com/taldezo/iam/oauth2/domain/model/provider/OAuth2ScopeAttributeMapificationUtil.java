/*
 * Converts a single OAuth2ScopeAttribute to and from a MapifiedValues map, and is the converter
 * OAuth2LocalConsentAttribute applies to each scope entry.
 */
package com.taldezo.iam.oauth2.domain.model.provider;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.oauth2.domain.model.consent.OAuth2ConsentStatus;

import java.time.Instant;

import static com.taldezo.iam.base.domain.model.mapification.MapificationUtils.demapifyEnumOfClass;
import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;
import static com.taldezo.iam.oauth2.domain.model.provider.OAuth2ScopeAttribute.oAuth2ScopeAttribute;

public class OAuth2ScopeAttributeMapificationUtil {
    private static final String SCOPE_KEY = "scope";
    private static final String TRANSLATED_SCOPE_KEY = "translatedScope";
    private static final String CONSENT_STATUS_KEY = "consentStatus";
    /**
     * The timestamp is stored under consentUpdatedAt rather than the field name updatedAt.
     */
    private static final String UPDATED_AT_KEY = "consentUpdatedAt";

    /**
     * Optional values are written only when present, with the status stored as its enum name and
     * the timestamp as epoch milliseconds, so a scope with only a name becomes a map holding just
     * scope and consentStatus.
     */
    public static MapifiedValues mapify(OAuth2ScopeAttribute oauth2ScopeAttribute) {
        return mapifiedValues()
                .put(SCOPE_KEY, oauth2ScopeAttribute.getScope())
                .putIfPresent(TRANSLATED_SCOPE_KEY, oauth2ScopeAttribute.getTranslatedScope())
                .put(CONSENT_STATUS_KEY, oauth2ScopeAttribute.getConsentStatus().name())
                .putIfPresent(UPDATED_AT_KEY, oauth2ScopeAttribute.getUpdatedAt().map(Instant::toEpochMilli))
                .build();
    }

    /**
     * Picks the factory by which optional keys exist, testing for both first; for example, a map
     * holding scope, consentStatus and consentUpdatedAt but no translatedScope takes the second
     * branch. The status is read only when consentUpdatedAt is present, so the last two branches
     * yield UNDECIDED whatever consentStatus holds.
     */
    public static OAuth2ScopeAttribute demapify(MapifiedValues demapifiedValues) {
        if (demapifiedValues.containsKey(UPDATED_AT_KEY) && demapifiedValues.containsKey(TRANSLATED_SCOPE_KEY)) {
            return oAuth2ScopeAttribute(
                    demapifiedValues.get(SCOPE_KEY),
                    demapifiedValues.get(TRANSLATED_SCOPE_KEY),
                    demapifyEnumOfClass(demapifiedValues.get(CONSENT_STATUS_KEY), OAuth2ConsentStatus.class),
                    Instant.ofEpochMilli(demapifiedValues.<Long>get(UPDATED_AT_KEY)));
        } else if (demapifiedValues.containsKey(UPDATED_AT_KEY)) {
            return oAuth2ScopeAttribute(
                    demapifiedValues.get(SCOPE_KEY),
                    demapifyEnumOfClass(demapifiedValues.get(CONSENT_STATUS_KEY), OAuth2ConsentStatus.class),
                    Instant.ofEpochMilli(demapifiedValues.<Long>get(UPDATED_AT_KEY)));
        } else if (demapifiedValues.containsKey(TRANSLATED_SCOPE_KEY)) {
            return oAuth2ScopeAttribute(
                    demapifiedValues.get(SCOPE_KEY),
                    demapifiedValues.get(TRANSLATED_SCOPE_KEY));
        } else {
            return oAuth2ScopeAttribute(demapifiedValues.get(SCOPE_KEY));
        }
    }

}
