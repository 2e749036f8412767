/*
 * Immutable snapshot of a newly registered client, built through the Lombok builder and
 * convertible to and from MapifiedValues for storage in flow state. mapify writes each field under
 * a fixed string key, leaving out empty Optionals and empty lists; demapify reads the same keys
 * back, turning missing keys into empty values, so the two must be changed together. URIs,
 * instants, scopes, locales and the tech client identity are stored as strings or mapified
 * instants and parsed back on the way in. The hand-written getters unwrap some Optionals to null.
 */
package com.taldezo.iam.techclientreg.domain.model.step;

import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.api.domain.model.step.StepResultData;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientSecret;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.techclient.api.domain.model.TechnicalClient;
import com.taldezo.iam.techclient.domain.model.identity.TechClientIdentityFactory;

import java.net.URI;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

/**
 * Result data of a successful dynamic client registration: the registered client metadata (RFC 7591, section 3.2.1).
 * <p>
 * The single-valued attributes that the REST mapping copies by name have getters that return the plain value or
 * null; the tech client ID, the secret and the issue time are read as Optionals by the custom REST mapper.
 */
@Getter
@Builder
public final class OAuth2ClientRegistrationResponseData implements StepResultData {

    /**
     * Key constants are shared by mapify and demapify; renaming one breaks reading of values that
     * were stored under the old name.
     */
    private static final String TECH_CLIENT_ID_KEY = "techClientId";
    private static final String CLIENT_ID_KEY = "clientId";
    private static final String CLIENT_ID_ISSUED_AT_KEY = "clientIdIssuedAt";
    /**
     * The client secret and its expiry are stored under separate keys and recombined into one
     * OAuth2ClientSecret by demapify.
     */
    private static final String CLIENT_SECRET_KEY = "clientSecret";
    private static final String CLIENT_SECRET_EXPIRES_AT_KEY = "clientSecretExpiresAt";
    private static final String CLIENT_NAME_KEY = "clientName";
    private static final String CLIENT_NAME_TRANSLATIONS_KEY = "clientNameTranslations";
    private static final String CLIENT_URI_KEY = "clientUri";
    private static final String CLIENT_URI_TRANSLATIONS_KEY = "clientUriTranslations";
    private static final String CONTACTS_KEY = "contacts";
    private static final String GRANT_TYPES_KEY = "grantTypes";
    private static final String LOGO_URI_KEY = "logoUri";
    private static final String LOGO_URI_TRANSLATIONS_KEY = "logoUriTranslations";
    private static final String POLICY_URI_KEY = "policyUri";
    private static final String POLICY_URI_TRANSLATIONS_KEY = "policyUriTranslations";
    private static final String REDIRECT_URIS_KEY = "redirectUris";
    private static final String RESPONSE_TYPES_KEY = "responseTypes";
    private static final String SCOPES_KEY = "scopes";
    private static final String SOFTWARE_ID_KEY = "softwareId";
    private static final String SOFTWARE_VERSION_KEY = "softwareVersion";
    private static final String TOKEN_ENDPOINT_AUTH_METHOD_KEY = "tokenEndpointAuthMethod";
    private static final String TOS_URI_KEY = "tosUri";
    private static final String TOS_URI_TRANSLATIONS_KEY = "tosUriTranslations";

    @Builder.Default
    private final Optional<Identity<TechnicalClient>> techClientId = Optional.empty();
    @NonNull
    private final OAuth2ClientId clientId;
    @Builder.Default
    private final Optional<Instant> clientIdIssuedAt = Optional.empty();
    /**
     * The secret's expiry lives inside OAuth2ClientSecret, so the response has no separate expiry
     * field.
     */
    @Builder.Default
    private final Optional<OAuth2ClientSecret> clientSecret = Optional.empty();
    @Builder.Default
    private final Optional<String> clientName = Optional.empty();
    /**
     * Translations are kept per Locale apart from the untranslated value in clientName.
     */
    @Builder.Default
    private final Map<Locale, String> clientNameTranslations = Map.of();
    @Builder.Default
    private final Optional<URI> clientUri = Optional.empty();
    @Builder.Default
    private final Map<Locale, URI> clientUriTranslations = Map.of();
    @Builder.Default
    private final List<String> contacts = List.of();
    @Builder.Default
    private final List<String> grantTypes = List.of();
    @Builder.Default
    private final Optional<URI> logoUri = Optional.empty();
    @Builder.Default
    private final Map<Locale, URI> logoUriTranslations = Map.of();
    @Builder.Default
    private final Optional<URI> policyUri = Optional.empty();
    @Builder.Default
    private final Map<Locale, URI> policyUriTranslations = Map.of();
    /**
     * A Set, so a redirect URI appears at most once; its iteration order is not fixed.
     */
    @Builder.Default
    private final Set<URI> redirectUris = Set.of();
    @Builder.Default
    private final List<String> responseTypes = List.of();
    @Builder.Default
    private final List<OAuth2Scope> scopes = List.of();
    @Builder.Default
    private final Optional<String> softwareId = Optional.empty();
    @Builder.Default
    private final Optional<String> softwareVersion = Optional.empty();
    @Builder.Default
    private final Optional<String> tokenEndpointAuthMethod = Optional.empty();
    @Builder.Default
    private final Optional<URI> tosUri = Optional.empty();
    @Builder.Default
    private final Map<Locale, URI> tosUriTranslations = Map.of();

    /**
     * Replaces the Lombok getter, which is not generated when a method of the same name exists,
     * and returns null instead of an empty Optional.
     */
    public String getClientName() {
        return clientName.orElse(null);
    }

    public URI getClientUri() {
        return clientUri.orElse(null);
    }

    public URI getLogoUri() {
        return logoUri.orElse(null);
    }

    public URI getPolicyUri() {
        return policyUri.orElse(null);
    }

    public URI getTosUri() {
        return tosUri.orElse(null);
    }

    public String getSoftwareId() {
        return softwareId.orElse(null);
    }

    public String getSoftwareVersion() {
        return softwareVersion.orElse(null);
    }

    /**
     * Fields without such an override, such as clientSecret and clientIdIssuedAt, keep Lombok
     * getters that return the Optional itself.
     */
    public String getTokenEndpointAuthMethod() {
        return tokenEndpointAuthMethod.orElse(null);
    }

    /**
     * Single-valued Optionals use putIfPresent and lists use putIfNotEmpty, so their keys are
     * missing when there is no value; the four translation maps are always written, even when
     * empty.
     */
    @Override
    public MapifiedValues mapify() {
        // Example: a client with only clientId "abc" and a secret without expiry gives the keys
        // clientId, clientSecret and the four translation keys, but no clientSecretExpiresAt.
        return MapifiedValuesBuilder.mapifiedValues()
                .putIfPresent(TECH_CLIENT_ID_KEY, techClientId.map(Identity::asString))
                .put(CLIENT_ID_KEY, clientId.id())
                .putIfPresent(CLIENT_ID_ISSUED_AT_KEY, clientIdIssuedAt.map(MapificationUtils::mapifyInstant))
                .putIfPresent(CLIENT_SECRET_KEY, clientSecret.map(OAuth2ClientSecret::getSecret))
                .putIfPresent(CLIENT_SECRET_EXPIRES_AT_KEY,
                        clientSecret.flatMap(OAuth2ClientSecret::getExpiresAt).map(MapificationUtils::mapifyInstant))
                .putIfPresent(CLIENT_NAME_KEY, clientName)
                .put(CLIENT_NAME_TRANSLATIONS_KEY, mapifyTranslations(clientNameTranslations, Function.identity()))
                .putIfPresent(CLIENT_URI_KEY, clientUri.map(URI::toString))
                .put(CLIENT_URI_TRANSLATIONS_KEY, mapifyTranslations(clientUriTranslations, URI::toString))
                .putIfNotEmpty(CONTACTS_KEY, contacts)
                .putIfNotEmpty(GRANT_TYPES_KEY, grantTypes)
                .putIfPresent(LOGO_URI_KEY, logoUri.map(URI::toString))
                .put(LOGO_URI_TRANSLATIONS_KEY, mapifyTranslations(logoUriTranslations, URI::toString))
                .putIfPresent(POLICY_URI_KEY, policyUri.map(URI::toString))
                .put(POLICY_URI_TRANSLATIONS_KEY, mapifyTranslations(policyUriTranslations, URI::toString))
                .putIfNotEmpty(REDIRECT_URIS_KEY, redirectUris.stream().map(URI::toString).toList())
                .putIfNotEmpty(RESPONSE_TYPES_KEY, responseTypes)
                .putIfNotEmpty(SCOPES_KEY, OAuth2Scope.convertToScopeNamesList(scopes))
                .putIfPresent(SOFTWARE_ID_KEY, softwareId)
                .putIfPresent(SOFTWARE_VERSION_KEY, softwareVersion)
                .putIfPresent(TOKEN_ENDPOINT_AUTH_METHOD_KEY, tokenEndpointAuthMethod)
                .putIfPresent(TOS_URI_KEY, tosUri.map(URI::toString))
                .put(TOS_URI_TRANSLATIONS_KEY, mapifyTranslations(tosUriTranslations, URI::toString))
                .build();
    }

    /**
     * Reverses {@link #mapify()}; absent keys give empty values.
     */
    public static OAuth2ClientRegistrationResponseData demapify(MapifiedValues values) {
        // Read before the builder chain because the secret and its expiry are combined into one
        // object below.
        Optional<String> secret = values.getOptional(CLIENT_SECRET_KEY);
        // An expiry stored without a secret is read but ignored, since the secret Optional drives
        // the combination.
        Optional<Instant> secretExpiresAt = values.getOptionalValues(CLIENT_SECRET_EXPIRES_AT_KEY)
                .map(MapificationUtils::demapifyInstant);
        // The secret uses the two-argument constructor only when an expiry key was present;
        // otherwise the one-argument one, leaving the expiry unset.
        return OAuth2ClientRegistrationResponseData.builder()
                .techClientId(values.<String>getOptional(TECH_CLIENT_ID_KEY).map(TechClientIdentityFactory::techClientId))
                .clientId(OAuth2ClientId.oAuth2ClientId(values.get(CLIENT_ID_KEY)))
                .clientIdIssuedAt(values.getOptionalValues(CLIENT_ID_ISSUED_AT_KEY).map(MapificationUtils::demapifyInstant))
                .clientSecret(secret.map(s -> secretExpiresAt.map(e -> new OAuth2ClientSecret(s, e))
                        .orElseGet(() -> new OAuth2ClientSecret(s))))
                .clientName(values.getOptional(CLIENT_NAME_KEY))
                .clientNameTranslations(demapifyTranslations(values, CLIENT_NAME_TRANSLATIONS_KEY, Function.identity()))
                .clientUri(values.<String>getOptional(CLIENT_URI_KEY).map(URI::create))
                .clientUriTranslations(demapifyTranslations(values, CLIENT_URI_TRANSLATIONS_KEY, URI::create))
                .contacts(listOrEmpty(values, CONTACTS_KEY))
                .grantTypes(listOrEmpty(values, GRANT_TYPES_KEY))
                .logoUri(values.<String>getOptional(LOGO_URI_KEY).map(URI::create))
                .logoUriTranslations(demapifyTranslations(values, LOGO_URI_TRANSLATIONS_KEY, URI::create))
                .policyUri(values.<String>getOptional(POLICY_URI_KEY).map(URI::create))
                .policyUriTranslations(demapifyTranslations(values, POLICY_URI_TRANSLATIONS_KEY, URI::create))
                .redirectUris(OAuth2ClientRegistrationResponseData.<String>listOrEmpty(values, REDIRECT_URIS_KEY).stream()
                        .map(URI::create).collect(Collectors.toSet()))
                .responseTypes(listOrEmpty(values, RESPONSE_TYPES_KEY))
                .scopes(OAuth2ClientRegistrationResponseData.<String>listOrEmpty(values, SCOPES_KEY).stream()
                        .map(OAuth2Scope::of).toList())
                .softwareId(values.getOptional(SOFTWARE_ID_KEY))
                .softwareVersion(values.getOptional(SOFTWARE_VERSION_KEY))
                .tokenEndpointAuthMethod(values.getOptional(TOKEN_ENDPOINT_AUTH_METHOD_KEY))
                .tosUri(values.<String>getOptional(TOS_URI_KEY).map(URI::create))
                .tosUriTranslations(demapifyTranslations(values, TOS_URI_TRANSLATIONS_KEY, URI::create))
                .build();
    }

    /**
     * Converts locale keys to BCP 47 language tags, for example Locale.GERMANY becomes "de-DE",
     * and values to strings through the given function.
     */
    private static <T> Map<String, Object> mapifyTranslations(Map<Locale, T> translations, Function<T, String> toString) {
        // A fresh mutable HashMap, so the result does not share state with the field's map.
        Map<String, Object> mapified = new HashMap<>();
        translations.forEach((locale, value) -> mapified.put(locale.toLanguageTag(), toString.apply(value)));
        return mapified;
    }

    /**
     * Inverse of mapifyTranslations: a missing key gives an empty map, and each tag is turned back
     * into a Locale with forLanguageTag.
     */
    private static <T> Map<Locale, T> demapifyTranslations(MapifiedValues values, String key, Function<String, T> parse) {
        Map<Locale, T> translations = new HashMap<>();
        // Each stored value is cast to String before parsing, so a non-string value makes this
        // throw a ClassCastException.
        values.<Map<String, Object>>getOptional(key).orElse(Map.of())
                .forEach((tag, value) -> translations.put(Locale.forLanguageTag(tag), parse.apply((String) value)));
        return translations;
    }

    /**
     * Needed because mapify omits empty lists, so an absent key must read back as an empty
     * immutable list.
     */
    private static <T> List<T> listOrEmpty(MapifiedValues values, String key) {
        return values.containsKey(key) ? values.getList(key) : List.of();
    }
}
