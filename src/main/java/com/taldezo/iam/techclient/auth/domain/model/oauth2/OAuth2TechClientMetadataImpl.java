/*
 * Holds the registration metadata of an OAuth2 technical client as a mutable value object with a
 * nested builder: identifiers, an optional secret, display names and URIs with per-locale
 * variants, redirect URIs, grant and response types, scopes, contacts, software data and an
 * optional MtlsCertificate. New instances usually start from builder(), which creates a defaults
 * instance whose Optionals and collections are empty and turns it into a builder through
 * toBuilder. build() then freezes the builder's lists, and its parallel key/value lists, into
 * unmodifiable collections and passes everything to the all-field constructor. After construction
 * the setters replace fields in place, and equals and hashCode read all 24 fields, so an instance
 * changed after being put into a hash-based collection can no longer be found there. The
 * locale-aware getters look in a translation map first and fall back to the untranslated field.
 */
package com.taldezo.iam.techclient.auth.domain.model.oauth2;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientSecret;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.techclient.api.domain.model.oauth2.MtlsCertificate;
import com.taldezo.iam.techclient.api.domain.model.oauth2.MutableOAuth2TechnicalClientMetadata;
import com.taldezo.iam.techclient.api.domain.model.oauth2.OAuth2TechnicalClientMetadata;
import com.taldezo.iam.techclient.api.domain.model.oauth2.OAuth2TechnicalClientMetadataBuilder;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Implements the mutable metadata interface. The class is final, so equals can use instanceof
 * without a subclass breaking the symmetry of equality.
 */
public final class OAuth2TechClientMetadataImpl implements MutableOAuth2TechnicalClientMetadata {

    public static final int MAX_URI_LENGTH = 200;
    /**
     * The client id and authorization server id are the only inputs that the defaults constructor
     * and builder() take; every other field begins from an empty default.
     */
    private OAuth2ClientId clientId;
    private AuthorizationServerId authorizationServerId;
    /**
     * When an instance comes from builder(), each Optional field holds Optional.empty() rather
     * than null. The all-field constructor and the setters can still store null, and equals and
     * hashCode treat null as different from empty.
     */
    private Optional<OAuth2ClientSecret> clientSecret;
    private Optional<String> clientName;
    public static final int CLIENT_NAME_LENGTH = 200;
    /**
     * Per-locale overrides for clientName, read by getClientName(Locale). Keys are matched with
     * Locale.equals, so a language-only key does not match a lookup with a language-plus-country
     * locale.
     */
    private Map<Locale, String> clientNameTranslations;
    private Optional<Instant> clientIdIssuedAt;
    /**
     * Being a Set, redirectUris cannot hold duplicates, and its order depends on the set
     * implementation supplied. The builder stores whatever set it is given without copying it.
     */
    private Set<URI> redirectUris;
    private Optional<String> tokenEndpointAuthMethod;
    public static final int TOKEN_ENDPOINT_AUTH_METHOD_LENGTH = 50;
    /**
     * These fields are ordered lists. equals compares them element by element in order, so the
     * same grant types in a different order make two instances unequal.
     */
    private List<String> grantTypes;
    private List<String> responseTypes;
    private Optional<URI> clientUri;
    /**
     * Each translations map pairs with the URI field of the same name, which serves as its
     * fallback in the matching locale getter. The same pairing holds for logo, terms-of-service
     * and policy URIs.
     */
    private Map<Locale, URI> clientUriTranslations;
    private Optional<URI> logoUri;
    private Map<Locale, URI> logoUriTranslations;
    /**
     * The builder builds up scopes one by one or in bulk, and build() freezes them into an
     * unmodifiable list in the order they were added.
     */
    private List<OAuth2Scope> scopes;
    /**
     * Unlike the other lists, contacts is handed to the builder as a whole list rather than
     * appended to. build() therefore keeps the caller's list object instead of a frozen copy.
     */
    private List<String> contacts;
    public static final int MAX_CONTACT_LENGTH = 200;
    private Optional<URI> tosUri;
    private Map<Locale, URI> tosUriTranslations;
    private Optional<URI> policyUri;
    private Map<Locale, URI> policyUriTranslations;
    private Optional<URI> jwksUri;
    /**
     * softwareId and softwareVersion are plain Optional strings. The builder passes them through
     * unchanged and nothing here checks their content.
     */
    private Optional<String> softwareId;
    public static final int MAX_SOFTWARE_ID_AND_VERSION_LENGTH = 50;
    private Optional<String> softwareVersion;
    /**
     * Optional certificate, stored and compared like every other field. It takes part in equals,
     * hashCode and toString.
     */
    private Optional<MtlsCertificate> mtlsCertificate;

    /**
     * Creates the defaults instance used by builder(): every Optional is empty and every
     * collection is an immutable empty from Map.of, Set.of or List.of. Because it is private,
     * outside code can reach these defaults only through builder().
     */
    private OAuth2TechClientMetadataImpl(final OAuth2ClientId clientId, final AuthorizationServerId authorizationServerId) {
        this.clientId = clientId;
        this.authorizationServerId = authorizationServerId;
        this.clientSecret = Optional.empty();
        this.clientName = Optional.empty();
        this.clientNameTranslations = Map.of();
        this.clientIdIssuedAt = Optional.empty();
        this.redirectUris = Set.of();
        this.tokenEndpointAuthMethod = Optional.empty();
        this.grantTypes = List.of();
        this.responseTypes = List.of();
        this.clientUri = Optional.empty();
        this.clientUriTranslations = Map.of();
        this.logoUri = Optional.empty();
        this.logoUriTranslations = Map.of();
        this.scopes = List.of();
        this.contacts = List.of();
        this.tosUri = Optional.empty();
        this.tosUriTranslations = Map.of();
        this.policyUri = Optional.empty();
        this.policyUriTranslations = Map.of();
        this.jwksUri = Optional.empty();
        this.softwareId = Optional.empty();
        this.softwareVersion = Optional.empty();
        this.mtlsCertificate = Optional.empty();
    }

    /**
     * Goes through the defaults instance so that the returned builder starts with Optional.empty()
     * in each Optional field. A builder made with its bare constructor starts with nulls instead,
     * and build() would pass those nulls on. Feeding in the empty default maps also opens the
     * translation key/value lists as empty lists.
     */
    public static OAuth2TechClientMetadataImpl.OAuth2TechClientMetadataImplBuilder builder(final OAuth2ClientId clientId, final AuthorizationServerId authorizationServerId) {
        return new OAuth2TechClientMetadataImpl(clientId, authorizationServerId).toBuilder();
    }

    /**
     * Returns the same object, cast, when it is this implementation. Any other implementation, and
     * null (instanceof is false for null), throws FailureException. No copy is made, so setters
     * called on the result change the metadata object the caller passed in.
     */
    public static MutableOAuth2TechnicalClientMetadata asMutable(OAuth2TechnicalClientMetadata metadata) {
        if (metadata instanceof OAuth2TechClientMetadataImpl) {
            return (OAuth2TechClientMetadataImpl)metadata;
        } else {
            throw new FailureException("Unsupported implementation of OAuth2TechnicalClientMetadata.");
        }
    }

    /**
     * Looks up the exact Locale key first and falls back to clientName. Example: with translations
     * {GERMAN -> "Kunde"} and clientName "Client", GERMAN gives Optional["Kunde"] and FRENCH gives
     * Optional["Client"]. GERMANY also gives "Client", because Locale.equals compares the country
     * too. If the fallback field holds null, Optional.or throws NullPointerException, since its
     * supplier must not return null.
     */
    public Optional<String> getClientName(final Locale lang) {
        return Optional.ofNullable(clientNameTranslations.get(lang)).or(() -> clientName);
    }

    /**
     * Uses the same translation-then-fallback lookup as getClientName(Locale), over
     * clientUriTranslations and clientUri. A null translation map throws NullPointerException on
     * get.
     */
    public Optional<URI> getClientUri(final Locale lang) {
        return Optional.ofNullable(clientUriTranslations.get(lang)).or(() -> clientUri);
    }

    /**
     * Uses the same two-step lookup over logoUriTranslations, falling back to logoUri when the
     * exact locale has no entry.
     */
    public Optional<URI> getLogoUri(final Locale lang) {
        return Optional.ofNullable(logoUriTranslations.get(lang)).or(() -> logoUri);
    }

    /**
     * Uses the same two-step lookup over tosUriTranslations, falling back to tosUri when the exact
     * locale has no entry.
     */
    public Optional<URI> getTosUri(final Locale lang) {
        return Optional.ofNullable(tosUriTranslations.get(lang)).or(() -> tosUri);
    }

    /**
     * Uses the same two-step lookup over policyUriTranslations, falling back to policyUri when the
     * exact locale has no entry.
     */
    public Optional<URI> getPolicyUri(final Locale lang) {
        return Optional.ofNullable(policyUriTranslations.get(lang)).or(() -> policyUri);
    }

    /**
     * Copies the current state into a new builder. Scalar and Optional fields are handed over as
     * they are, including redirectUris and contacts, whose collections the builder keeps by
     * reference. The eight collection fields that the builder accumulates are fed in only when
     * they are non-null, because the builder's bulk methods throw NullPointerException on null
     * while the setters and the all-field constructor accept it. A null collection field therefore
     * becomes an empty collection after build().
     */
    @SuppressFBWarnings(justification = "generated code")
    public OAuth2TechClientMetadataImplBuilder toBuilder() {
        OAuth2TechClientMetadataImplBuilder builder = new OAuth2TechClientMetadataImplBuilder()
            .clientId(this.clientId)
            .authorizationServerId(this.authorizationServerId)
            .clientSecret(this.clientSecret)
            .clientName(this.clientName)
            .clientIdIssuedAt(this.clientIdIssuedAt)
            .redirectUris(this.redirectUris)
            .tokenEndpointAuthMethod(this.tokenEndpointAuthMethod)
            .clientUri(this.clientUri)
            .logoUri(this.logoUri)
            .contacts(this.contacts)
            .tosUri(this.tosUri)
            .policyUri(this.policyUri)
            .jwksUri(this.jwksUri)
            .softwareId(this.softwareId)
            .softwareVersion(this.softwareVersion)
            .mtlsCertificate(this.mtlsCertificate);

        // The new builder has no entries yet, so appending here amounts to copying. Each map is
        // split into parallel key and value lists in the map's iteration order.
        if (this.clientNameTranslations != null) {
            builder = builder.clientNameTranslations(this.clientNameTranslations);
        }
        if (this.grantTypes != null) {
            builder = builder.grantTypes(this.grantTypes);
        }
        if (this.responseTypes != null) {
            builder = builder.responseTypes(this.responseTypes);
        }
        if (this.clientUriTranslations != null) {
            builder = builder.clientUriTranslations(this.clientUriTranslations);
        }
        if (this.logoUriTranslations != null) {
            builder = builder.logoUriTranslations(this.logoUriTranslations);
        }
        if (this.scopes != null) {
            builder = builder.scopes(this.scopes);
        }
        if (this.tosUriTranslations != null) {
            builder = builder.tosUriTranslations(this.tosUriTranslations);
        }
        if (this.policyUriTranslations != null) {
            builder = builder.policyUriTranslations(this.policyUriTranslations);
        }
        return builder;
    }

    /**
     * Stores each argument exactly as given, with no defaults, checks or copies. When build() is
     * the caller it passes frozen collections. A direct caller can pass null or mutable
     * collections, which the instance then shares with that caller.
     */
    @SuppressFBWarnings(justification = "generated code")
    public OAuth2TechClientMetadataImpl(final OAuth2ClientId clientId, final AuthorizationServerId authorizationServerId, final Optional<OAuth2ClientSecret> clientSecret, final Optional<String> clientName, final Map<Locale, String> clientNameTranslations, final Optional<Instant> clientIdIssuedAt, final Set<URI> redirectUris, final Optional<String> tokenEndpointAuthMethod, final List<String> grantTypes, final List<String> responseTypes, final Optional<URI> clientUri, final Map<Locale, URI> clientUriTranslations, final Optional<URI> logoUri, final Map<Locale, URI> logoUriTranslations, final List<OAuth2Scope> scopes, final List<String> contacts, final Optional<URI> tosUri, final Map<Locale, URI> tosUriTranslations, final Optional<URI> policyUri, final Map<Locale, URI> policyUriTranslations, final Optional<URI> jwksUri, final Optional<String> softwareId, final Optional<String> softwareVersion, final Optional<MtlsCertificate> mtlsCertificate) {
        this.clientId = clientId;
        this.authorizationServerId = authorizationServerId;
        this.clientSecret = clientSecret;
        this.clientName = clientName;
        this.clientNameTranslations = clientNameTranslations;
        this.clientIdIssuedAt = clientIdIssuedAt;
        this.redirectUris = redirectUris;
        this.tokenEndpointAuthMethod = tokenEndpointAuthMethod;
        this.grantTypes = grantTypes;
        this.responseTypes = responseTypes;
        this.clientUri = clientUri;
        this.clientUriTranslations = clientUriTranslations;
        this.logoUri = logoUri;
        this.logoUriTranslations = logoUriTranslations;
        this.scopes = scopes;
        this.contacts = contacts;
        this.tosUri = tosUri;
        this.tosUriTranslations = tosUriTranslations;
        this.policyUri = policyUri;
        this.policyUriTranslations = policyUriTranslations;
        this.jwksUri = jwksUri;
        this.softwareId = softwareId;
        this.softwareVersion = softwareVersion;
        this.mtlsCertificate = mtlsCertificate;
    }

    /**
     * Getters return the stored references. Collections that build() created are unmodifiable, but
     * a collection passed to a setter or to the all-field constructor comes back as that same
     * object.
     */
    @Override
    @SuppressFBWarnings(justification = "generated code")
    public OAuth2ClientId getClientId() {
        return this.clientId;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public AuthorizationServerId getAuthorizationServerId() {
        return this.authorizationServerId;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public Optional<OAuth2ClientSecret> getClientSecret() {
        // Returns the secret wrapped in its Optional. This field also appears in toString and
        // counts in equals and hashCode.
        return this.clientSecret;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public Optional<String> getClientName() {
        return this.clientName;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public Map<Locale, String> getClientNameTranslations() {
        // Returns the raw translation map without the fallback that getClientName(Locale) applies.
        // With builder() defaults it is an empty map rather than null.
        return this.clientNameTranslations;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public Optional<Instant> getClientIdIssuedAt() {
        return this.clientIdIssuedAt;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public Set<URI> getRedirectUris() {
        // Returns the set object the builder or a setter received, not a copy.
        return this.redirectUris;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public Optional<String> getTokenEndpointAuthMethod() {
        return this.tokenEndpointAuthMethod;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public List<String> getGrantTypes() {
        // The list comes back in insertion order as recorded by the builder's grantType and
        // grantTypes calls.
        return this.grantTypes;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public List<String> getResponseTypes() {
        return this.responseTypes;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public Optional<URI> getClientUri() {
        return this.clientUri;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public Map<Locale, URI> getClientUriTranslations() {
        return this.clientUriTranslations;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public Optional<URI> getLogoUri() {
        return this.logoUri;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public Map<Locale, URI> getLogoUriTranslations() {
        return this.logoUriTranslations;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public List<OAuth2Scope> getScopes() {
        return this.scopes;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public List<String> getContacts() {
        // Returns the caller-supplied list object, which may be modifiable, unlike the lists that
        // build() freezes.
        return this.contacts;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public Optional<URI> getTosUri() {
        return this.tosUri;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public Map<Locale, URI> getTosUriTranslations() {
        return this.tosUriTranslations;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public Optional<URI> getPolicyUri() {
        return this.policyUri;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public Map<Locale, URI> getPolicyUriTranslations() {
        return this.policyUriTranslations;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public Optional<URI> getJwksUri() {
        return this.jwksUri;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public Optional<String> getSoftwareId() {
        return this.softwareId;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public Optional<String> getSoftwareVersion() {
        return this.softwareVersion;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public Optional<MtlsCertificate> getMtlsCertificate() {
        return this.mtlsCertificate;
    }

    /**
     * Each setter replaces one field without checks. Because equals and hashCode cover every
     * field, changing an instance that sits in a HashSet, or serves as a HashMap key, strands it
     * under its old hash.
     */
    @SuppressFBWarnings(justification = "generated code")
    public void setClientId(final OAuth2ClientId clientId) {
        this.clientId = clientId;
    }

    @SuppressFBWarnings(justification = "generated code")
    public void setAuthorizationServerId(final AuthorizationServerId authorizationServerId) {
        this.authorizationServerId = authorizationServerId;
    }

    /**
     * Accepts null as well as Optional.empty(); the two compare unequal in equals and hash
     * differently.
     */
    @SuppressFBWarnings(justification = "generated code")
    public void setClientSecret(final Optional<OAuth2ClientSecret> clientSecret) {
        this.clientSecret = clientSecret;
    }

    @SuppressFBWarnings(justification = "generated code")
    public void setClientName(final Optional<String> clientName) {
        this.clientName = clientName;
    }

    /**
     * Installs the map object itself, so later changes the caller makes to that map show through
     * getClientNameTranslations and getClientName(Locale). A null map makes those locale lookups
     * throw NullPointerException on get.
     */
    @SuppressFBWarnings(justification = "generated code")
    public void setClientNameTranslations(final Map<Locale, String> clientNameTranslations) {
        this.clientNameTranslations = clientNameTranslations;
    }

    @SuppressFBWarnings(justification = "generated code")
    public void setClientIdIssuedAt(final Optional<Instant> clientIdIssuedAt) {
        this.clientIdIssuedAt = clientIdIssuedAt;
    }

    /**
     * Installs the set as given. Any later change the caller makes to it alters this instance's
     * equality and hash.
     */
    @SuppressFBWarnings(justification = "generated code")
    public void setRedirectUris(final Set<URI> redirectUris) {
        this.redirectUris = redirectUris;
    }

    @SuppressFBWarnings(justification = "generated code")
    public void setTokenEndpointAuthMethod(final Optional<String> tokenEndpointAuthMethod) {
        this.tokenEndpointAuthMethod = tokenEndpointAuthMethod;
    }

    /**
     * Takes the list as it is. Its element order then matters for equals, and it is not wrapped as
     * unmodifiable.
     */
    @SuppressFBWarnings(justification = "generated code")
    public void setGrantTypes(final List<String> grantTypes) {
        this.grantTypes = grantTypes;
    }

    @SuppressFBWarnings(justification = "generated code")
    public void setResponseTypes(final List<String> responseTypes) {
        this.responseTypes = responseTypes;
    }

    @SuppressFBWarnings(justification = "generated code")
    public void setClientUri(final Optional<URI> clientUri) {
        this.clientUri = clientUri;
    }

    /**
     * Like the other translation setters, this one replaces the whole map; it does not merge with
     * entries already present.
     */
    @SuppressFBWarnings(justification = "generated code")
    public void setClientUriTranslations(final Map<Locale, URI> clientUriTranslations) {
        this.clientUriTranslations = clientUriTranslations;
    }

    @SuppressFBWarnings(justification = "generated code")
    public void setLogoUri(final Optional<URI> logoUri) {
        this.logoUri = logoUri;
    }

    @SuppressFBWarnings(justification = "generated code")
    public void setLogoUriTranslations(final Map<Locale, URI> logoUriTranslations) {
        this.logoUriTranslations = logoUriTranslations;
    }

    @SuppressFBWarnings(justification = "generated code")
    public void setScopes(final List<OAuth2Scope> scopes) {
        this.scopes = scopes;
    }

    /**
     * Replaces the contacts list with the given object. No length or format check is applied here.
     */
    @SuppressFBWarnings(justification = "generated code")
    public void setContacts(final List<String> contacts) {
        this.contacts = contacts;
    }

    @SuppressFBWarnings(justification = "generated code")
    public void setTosUri(final Optional<URI> tosUri) {
        this.tosUri = tosUri;
    }

    @SuppressFBWarnings(justification = "generated code")
    public void setTosUriTranslations(final Map<Locale, URI> tosUriTranslations) {
        this.tosUriTranslations = tosUriTranslations;
    }

    @SuppressFBWarnings(justification = "generated code")
    public void setPolicyUri(final Optional<URI> policyUri) {
        this.policyUri = policyUri;
    }

    @SuppressFBWarnings(justification = "generated code")
    public void setPolicyUriTranslations(final Map<Locale, URI> policyUriTranslations) {
        this.policyUriTranslations = policyUriTranslations;
    }

    @SuppressFBWarnings(justification = "generated code")
    public void setJwksUri(final Optional<URI> jwksUri) {
        this.jwksUri = jwksUri;
    }

    @SuppressFBWarnings(justification = "generated code")
    public void setSoftwareId(final Optional<String> softwareId) {
        this.softwareId = softwareId;
    }

    @SuppressFBWarnings(justification = "generated code")
    public void setSoftwareVersion(final Optional<String> softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    /**
     * Replacing the certificate changes equality and hash just as replacing any other field does.
     */
    @SuppressFBWarnings(justification = "generated code")
    public void setMtlsCertificate(final Optional<MtlsCertificate> mtlsCertificate) {
        this.mtlsCertificate = mtlsCertificate;
    }

    /**
     * Compares all 24 fields in declaration order and stops at the first mismatch. A field matches
     * when both sides are null or when this side's equals accepts the other side. So null and
     * Optional.empty() differ, lists compare in order, and sets and maps compare by content
     * regardless of order.
     */
    @Override
    @SuppressFBWarnings(justification = "generated code")
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof OAuth2TechClientMetadataImpl)) {
            return false;
        } else {
            OAuth2TechClientMetadataImpl other = (OAuth2TechClientMetadataImpl)o;
            // The labeled block is a null-safe comparison: breaking out means the field matches,
            // while falling through to the return means it does not. The unlabeled checks below
            // express the same rule with negated tests.
            clientIdMatches: {
                Object this$clientId = this.clientId;
                Object other$clientId = other.clientId;
                if (this$clientId == null) {
                    if (other$clientId == null) {
                        break clientIdMatches;
                    }
                } else if (this$clientId.equals(other$clientId)) {
                    break clientIdMatches;
                }

                return false;
            }

            Object this$authorizationServerId = this.authorizationServerId;
            Object other$authorizationServerId = other.authorizationServerId;
            if (this$authorizationServerId == null) {
                if (other$authorizationServerId != null) {
                    return false;
                }
            } else if (!this$authorizationServerId.equals(other$authorizationServerId)) {
                return false;
            }

            // The secret takes part in equality, so two records that differ only in their secret
            // are unequal.
            Object this$clientSecret = this.clientSecret;
            Object other$clientSecret = other.clientSecret;
            if (this$clientSecret == null) {
                if (other$clientSecret != null) {
                    return false;
                }
            } else if (!this$clientSecret.equals(other$clientSecret)) {
                return false;
            }

            clientNameMatches: {
                Object this$clientName = this.clientName;
                Object other$clientName = other.clientName;
                if (this$clientName == null) {
                    if (other$clientName == null) {
                        break clientNameMatches;
                    }
                } else if (this$clientName.equals(other$clientName)) {
                    break clientNameMatches;
                }

                return false;
            }

            // Map equality ignores insertion order, so translation maps built in different orders
            // still match when they have the same pairs.
            Object this$clientNameTranslations = this.clientNameTranslations;
            Object other$clientNameTranslations = other.clientNameTranslations;
            if (this$clientNameTranslations == null) {
                if (other$clientNameTranslations != null) {
                    return false;
                }
            } else if (!this$clientNameTranslations.equals(other$clientNameTranslations)) {
                return false;
            }

            Object this$clientIdIssuedAt = this.clientIdIssuedAt;
            Object other$clientIdIssuedAt = other.clientIdIssuedAt;
            if (this$clientIdIssuedAt == null) {
                if (other$clientIdIssuedAt != null) {
                    return false;
                }
            } else if (!this$clientIdIssuedAt.equals(other$clientIdIssuedAt)) {
                return false;
            }

            // Set equality means the same URIs in any iteration order match.
            Object this$redirectUris = this.redirectUris;
            Object other$redirectUris = other.redirectUris;
            if (this$redirectUris == null) {
                if (other$redirectUris != null) {
                    return false;
                }
            } else if (!this$redirectUris.equals(other$redirectUris)) {
                return false;
            }

            Object this$tokenEndpointAuthMethod = this.tokenEndpointAuthMethod;
            Object other$tokenEndpointAuthMethod = other.tokenEndpointAuthMethod;
            if (this$tokenEndpointAuthMethod == null) {
                if (other$tokenEndpointAuthMethod != null) {
                    return false;
                }
            } else if (!this$tokenEndpointAuthMethod.equals(other$tokenEndpointAuthMethod)) {
                return false;
            }

            // List equality is order-sensitive: ["a","b"] and ["b","a"] compare unequal here.
            Object this$grantTypes = this.grantTypes;
            Object other$grantTypes = other.grantTypes;
            if (this$grantTypes == null) {
                if (other$grantTypes != null) {
                    return false;
                }
            } else if (!this$grantTypes.equals(other$grantTypes)) {
                return false;
            }

            Object this$responseTypes = this.responseTypes;
            Object other$responseTypes = other.responseTypes;
            if (this$responseTypes == null) {
                if (other$responseTypes != null) {
                    return false;
                }
            } else if (!this$responseTypes.equals(other$responseTypes)) {
                return false;
            }

            clientUriMatches: {
                Object this$clientUri = this.clientUri;
                Object other$clientUri = other.clientUri;
                if (this$clientUri == null) {
                    if (other$clientUri == null) {
                        break clientUriMatches;
                    }
                } else if (this$clientUri.equals(other$clientUri)) {
                    break clientUriMatches;
                }

                return false;
            }

            Object this$clientUriTranslations = this.clientUriTranslations;
            Object other$clientUriTranslations = other.clientUriTranslations;
            if (this$clientUriTranslations == null) {
                if (other$clientUriTranslations != null) {
                    return false;
                }
            } else if (!this$clientUriTranslations.equals(other$clientUriTranslations)) {
                return false;
            }

            logoUriMatches: {
                Object this$logoUri = this.logoUri;
                Object other$logoUri = other.logoUri;
                if (this$logoUri == null) {
                    if (other$logoUri == null) {
                        break logoUriMatches;
                    }
                } else if (this$logoUri.equals(other$logoUri)) {
                    break logoUriMatches;
                }

                return false;
            }

            Object this$logoUriTranslations = this.logoUriTranslations;
            Object other$logoUriTranslations = other.logoUriTranslations;
            if (this$logoUriTranslations == null) {
                if (other$logoUriTranslations != null) {
                    return false;
                }
            } else if (!this$logoUriTranslations.equals(other$logoUriTranslations)) {
                return false;
            }

            Object this$scopes = this.scopes;
            Object other$scopes = other.scopes;
            if (this$scopes == null) {
                if (other$scopes != null) {
                    return false;
                }
            } else if (!this$scopes.equals(other$scopes)) {
                return false;
            }

            Object this$contacts = this.contacts;
            Object other$contacts = other.contacts;
            if (this$contacts == null) {
                if (other$contacts != null) {
                    return false;
                }
            } else if (!this$contacts.equals(other$contacts)) {
                return false;
            }

            Object this$tosUri = this.tosUri;
            Object other$tosUri = other.tosUri;
            if (this$tosUri == null) {
                if (other$tosUri != null) {
                    return false;
                }
            } else if (!this$tosUri.equals(other$tosUri)) {
                return false;
            }

            Object this$tosUriTranslations = this.tosUriTranslations;
            Object other$tosUriTranslations = other.tosUriTranslations;
            if (this$tosUriTranslations == null) {
                if (other$tosUriTranslations != null) {
                    return false;
                }
            } else if (!this$tosUriTranslations.equals(other$tosUriTranslations)) {
                return false;
            }

            policyUriMatches: {
                Object this$policyUri = this.policyUri;
                Object other$policyUri = other.policyUri;
                if (this$policyUri == null) {
                    if (other$policyUri == null) {
                        break policyUriMatches;
                    }
                } else if (this$policyUri.equals(other$policyUri)) {
                    break policyUriMatches;
                }

                return false;
            }

            Object this$policyUriTranslations = this.policyUriTranslations;
            Object other$policyUriTranslations = other.policyUriTranslations;
            if (this$policyUriTranslations == null) {
                if (other$policyUriTranslations != null) {
                    return false;
                }
            } else if (!this$policyUriTranslations.equals(other$policyUriTranslations)) {
                return false;
            }

            Object this$jwksUri = this.jwksUri;
            Object other$jwksUri = other.jwksUri;
            if (this$jwksUri == null) {
                if (other$jwksUri != null) {
                    return false;
                }
            } else if (!this$jwksUri.equals(other$jwksUri)) {
                return false;
            }

            softwareIdMatches: {
                Object this$softwareId = this.softwareId;
                Object other$softwareId = other.softwareId;
                if (this$softwareId == null) {
                    if (other$softwareId == null) {
                        break softwareIdMatches;
                    }
                } else if (this$softwareId.equals(other$softwareId)) {
                    break softwareIdMatches;
                }

                return false;
            }

            Object this$softwareVersion = this.softwareVersion;
            Object other$softwareVersion = other.softwareVersion;
            if (this$softwareVersion == null) {
                if (other$softwareVersion != null) {
                    return false;
                }
            } else if (!this$softwareVersion.equals(other$softwareVersion)) {
                return false;
            }

            // The last field decides the result directly, since every earlier field has matched by
            // this point.
            Object this$mtlsCertificate = this.mtlsCertificate;
            Object other$mtlsCertificate = other.mtlsCertificate;
            if (this$mtlsCertificate == null) {
                return other$mtlsCertificate == null;
            } else {
                return this$mtlsCertificate.equals(other$mtlsCertificate);
            }
        }
    }

    /**
     * Folds the fields in the same order as equals, using result = result * 59 + field hash, with
     * 43 used for null. The arithmetic wraps on int overflow. Every field that equals reads is
     * included, so equal instances give equal hashes.
     */
    @Override
    @SuppressFBWarnings(justification = "generated code")
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $clientId = this.clientId;
        // First step traced: result starts at 1, so a null clientId gives 1 * 59 + 43 = 102, and
        // the next line multiplies 102 by 59 before adding the next field's hash.
        result = result * 59 + ($clientId == null ? 43 : $clientId.hashCode());
        Object $authorizationServerId = this.authorizationServerId;
        result = result * 59 + ($authorizationServerId == null ? 43 : $authorizationServerId.hashCode());
        Object $clientSecret = this.clientSecret;
        result = result * 59 + ($clientSecret == null ? 43 : $clientSecret.hashCode());
        Object $clientName = this.clientName;
        result = result * 59 + ($clientName == null ? 43 : $clientName.hashCode());
        Object $clientNameTranslations = this.clientNameTranslations;
        result = result * 59 + ($clientNameTranslations == null ? 43 : $clientNameTranslations.hashCode());
        Object $clientIdIssuedAt = this.clientIdIssuedAt;
        result = result * 59 + ($clientIdIssuedAt == null ? 43 : $clientIdIssuedAt.hashCode());
        Object $redirectUris = this.redirectUris;
        result = result * 59 + ($redirectUris == null ? 43 : $redirectUris.hashCode());
        Object $tokenEndpointAuthMethod = this.tokenEndpointAuthMethod;
        result = result * 59 + ($tokenEndpointAuthMethod == null ? 43 : $tokenEndpointAuthMethod.hashCode());
        Object $grantTypes = this.grantTypes;
        result = result * 59 + ($grantTypes == null ? 43 : $grantTypes.hashCode());
        Object $responseTypes = this.responseTypes;
        result = result * 59 + ($responseTypes == null ? 43 : $responseTypes.hashCode());
        Object $clientUri = this.clientUri;
        result = result * 59 + ($clientUri == null ? 43 : $clientUri.hashCode());
        Object $clientUriTranslations = this.clientUriTranslations;
        result = result * 59 + ($clientUriTranslations == null ? 43 : $clientUriTranslations.hashCode());
        Object $logoUri = this.logoUri;
        result = result * 59 + ($logoUri == null ? 43 : $logoUri.hashCode());
        Object $logoUriTranslations = this.logoUriTranslations;
        result = result * 59 + ($logoUriTranslations == null ? 43 : $logoUriTranslations.hashCode());
        Object $scopes = this.scopes;
        result = result * 59 + ($scopes == null ? 43 : $scopes.hashCode());
        Object $contacts = this.contacts;
        result = result * 59 + ($contacts == null ? 43 : $contacts.hashCode());
        Object $tosUri = this.tosUri;
        result = result * 59 + ($tosUri == null ? 43 : $tosUri.hashCode());
        Object $tosUriTranslations = this.tosUriTranslations;
        result = result * 59 + ($tosUriTranslations == null ? 43 : $tosUriTranslations.hashCode());
        Object $policyUri = this.policyUri;
        result = result * 59 + ($policyUri == null ? 43 : $policyUri.hashCode());
        Object $policyUriTranslations = this.policyUriTranslations;
        result = result * 59 + ($policyUriTranslations == null ? 43 : $policyUriTranslations.hashCode());
        Object $jwksUri = this.jwksUri;
        result = result * 59 + ($jwksUri == null ? 43 : $jwksUri.hashCode());
        Object $softwareId = this.softwareId;
        result = result * 59 + ($softwareId == null ? 43 : $softwareId.hashCode());
        Object $softwareVersion = this.softwareVersion;
        result = result * 59 + ($softwareVersion == null ? 43 : $softwareVersion.hashCode());
        Object $mtlsCertificate = this.mtlsCertificate;
        result = result * 59 + ($mtlsCertificate == null ? 43 : $mtlsCertificate.hashCode());
        return result;
    }

    /**
     * Reads through the getters, so Optional fields print with their wrapper, such as
     * Optional.empty. The client secret appears through OAuth2ClientSecret's own toString.
     */
    @Override
    @SuppressFBWarnings(justification = "generated code")
    public String toString() {
        return "OAuth2TechClientMetadataImpl(clientId=" + this.getClientId() + ", authorizationServerId=" + this.getAuthorizationServerId() + ", clientSecret=" + this.getClientSecret() + ", clientName=" + this.getClientName() + ", clientNameTranslations=" + this.getClientNameTranslations() + ", clientIdIssuedAt=" + this.getClientIdIssuedAt() + ", redirectUris=" + this.getRedirectUris() + ", tokenEndpointAuthMethod=" + this.getTokenEndpointAuthMethod() + ", grantTypes=" + this.getGrantTypes() + ", responseTypes=" + this.getResponseTypes() + ", clientUri=" + this.getClientUri() + ", clientUriTranslations=" + this.getClientUriTranslations() + ", logoUri=" + this.getLogoUri() + ", logoUriTranslations=" + this.getLogoUriTranslations() + ", scopes=" + this.getScopes() + ", contacts=" + this.getContacts() + ", tosUri=" + this.getTosUri() + ", tosUriTranslations=" + this.getTosUriTranslations() + ", policyUri=" + this.getPolicyUri() + ", policyUriTranslations=" + this.getPolicyUriTranslations() + ", jwksUri=" + this.getJwksUri() + ", softwareId=" + this.getSoftwareId() + ", softwareVersion=" + this.getSoftwareVersion() + ", mtlsCertificate=" + this.getMtlsCertificate() + ")";
    }

    /**
     * Collects values for one instance. Plain fields are overwritten by each call, list fields
     * grow through singular and bulk calls, and each translation map is held as two parallel
     * lists, keys and values. Both lists of a pair are always created and cleared together, so
     * index i of one matches index i of the other. build() can be called more than once; each call
     * copies the accumulated lists, so later builder calls do not alter instances already built.
     */
    public static class OAuth2TechClientMetadataImplBuilder implements OAuth2TechnicalClientMetadataBuilder {
        @SuppressFBWarnings(justification = "generated code")
        private OAuth2ClientId clientId;
        @SuppressFBWarnings(justification = "generated code")
        private AuthorizationServerId authorizationServerId;
        @SuppressFBWarnings(justification = "generated code")
        private Optional<OAuth2ClientSecret> clientSecret;
        @SuppressFBWarnings(justification = "generated code")
        private Optional<String> clientName;
        /**
         * Runs parallel to clientNameTranslationValues. Duplicate keys stay as separate entries
         * here and collapse only in build().
         */
        @SuppressFBWarnings(justification = "generated code")
        private ArrayList<Locale> clientNameTranslationKeys;
        @SuppressFBWarnings(justification = "generated code")
        private ArrayList<String> clientNameTranslationValues;
        @SuppressFBWarnings(justification = "generated code")
        private Optional<Instant> clientIdIssuedAt;
        /**
         * Unlike the list fields, this set is held as given and is passed on without copying.
         */
        @SuppressFBWarnings(justification = "generated code")
        private Set<URI> redirectUris;
        @SuppressFBWarnings(justification = "generated code")
        private Optional<String> tokenEndpointAuthMethod;
        /**
         * Stays null until the first grantType or grantTypes call. build() treats null and empty
         * alike.
         */
        @SuppressFBWarnings(justification = "generated code")
        private ArrayList<String> grantTypes;
        @SuppressFBWarnings(justification = "generated code")
        private ArrayList<String> responseTypes;
        @SuppressFBWarnings(justification = "generated code")
        private Optional<URI> clientUri;
        @SuppressFBWarnings(justification = "generated code")
        private ArrayList<Locale> clientUriTranslationKeys;
        @SuppressFBWarnings(justification = "generated code")
        private ArrayList<URI> clientUriTranslationValues;
        @SuppressFBWarnings(justification = "generated code")
        private Optional<URI> logoUri;
        @SuppressFBWarnings(justification = "generated code")
        private ArrayList<Locale> logoUriTranslationKeys;
        @SuppressFBWarnings(justification = "generated code")
        private ArrayList<URI> logoUriTranslationValues;
        @SuppressFBWarnings(justification = "generated code")
        private ArrayList<OAuth2Scope> scopes;
        /**
         * Held as the caller's list rather than built up, so it has no singular adder and no clear
         * method.
         */
        @SuppressFBWarnings(justification = "generated code")
        private List<String> contacts;
        @SuppressFBWarnings(justification = "generated code")
        private Optional<URI> tosUri;
        @SuppressFBWarnings(justification = "generated code")
        private ArrayList<Locale> tosUriTranslationKeys;
        @SuppressFBWarnings(justification = "generated code")
        private ArrayList<URI> tosUriTranslationValues;
        @SuppressFBWarnings(justification = "generated code")
        private Optional<URI> policyUri;
        @SuppressFBWarnings(justification = "generated code")
        private ArrayList<Locale> policyUriTranslationKeys;
        @SuppressFBWarnings(justification = "generated code")
        private ArrayList<URI> policyUriTranslationValues;
        @SuppressFBWarnings(justification = "generated code")
        private Optional<URI> jwksUri;
        @SuppressFBWarnings(justification = "generated code")
        private Optional<String> softwareId;
        @SuppressFBWarnings(justification = "generated code")
        private Optional<String> softwareVersion;
        @SuppressFBWarnings(justification = "generated code")
        private Optional<MtlsCertificate> mtlsCertificate;

        /**
         * Package-private, so outside code gets a builder from builder() or toBuilder(). Every
         * field starts null here, Optionals included.
         */
        @SuppressFBWarnings(justification = "generated code")
        OAuth2TechClientMetadataImplBuilder() {
        }

        /**
         * Overwrites any earlier value. There is no null check here, and build() does not require
         * a value either.
         */
        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder clientId(final OAuth2ClientId clientId) {
            this.clientId = clientId;
            return this;
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder authorizationServerId(final AuthorizationServerId authorizationServerId) {
            this.authorizationServerId = authorizationServerId;
            return this;
        }

        /**
         * Stores the Optional itself. Passing null instead of Optional.empty() carries null into
         * the built instance.
         */
        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder clientSecret(final Optional<OAuth2ClientSecret> clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder clientName(final Optional<String> clientName) {
            this.clientName = clientName;
            return this;
        }

        /**
         * Appends one pair. Calling it twice with the same Locale keeps both pairs, and build()
         * then keeps the later value. Example: (GERMAN, "A") followed by (GERMAN, "B") yields
         * {GERMAN=B}.
         */
        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder clientNameTranslation(final Locale clientNameTranslationKey, final String clientNameTranslationValue) {
            if (this.clientNameTranslationKeys == null) {
                this.clientNameTranslationKeys = new ArrayList<>();
                this.clientNameTranslationValues = new ArrayList<>();
            }

            this.clientNameTranslationKeys.add(clientNameTranslationKey);
            this.clientNameTranslationValues.add(clientNameTranslationValue);
            return this;
        }

        /**
         * Appends every entry of the given map rather than replacing what is already there; call
         * clearClientNameTranslations first to replace. A null map throws NullPointerException
         * with a message. toBuilder avoids this by skipping null fields.
         */
        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder clientNameTranslations(final Map<? extends Locale, ? extends String> clientNameTranslations) {
            if (clientNameTranslations == null) {
                throw new NullPointerException("clientNameTranslations cannot be null");
            } else {
                if (this.clientNameTranslationKeys == null) {
                    this.clientNameTranslationKeys = new ArrayList<>();
                    this.clientNameTranslationValues = new ArrayList<>();
                }

                for (Map.Entry<? extends Locale, ? extends String> $lombokEntry : clientNameTranslations.entrySet()) {
                    this.clientNameTranslationKeys.add($lombokEntry.getKey());
                    this.clientNameTranslationValues.add($lombokEntry.getValue());
                }

                return this;
            }
        }

        /**
         * Empties both parallel lists but keeps them allocated, and does nothing if no translation
         * was ever added. Either way, build() then produces an empty map.
         */
        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder clearClientNameTranslations() {
            if (this.clientNameTranslationKeys != null) {
                this.clientNameTranslationKeys.clear();
                this.clientNameTranslationValues.clear();
            }

            return this;
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder clientIdIssuedAt(final Optional<Instant> clientIdIssuedAt) {
            this.clientIdIssuedAt = clientIdIssuedAt;
            return this;
        }

        /**
         * Stores the set itself. build() passes it on without copying, so every instance built
         * from this builder shares it.
         */
        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder redirectUris(final Set<URI> redirectUris) {
            this.redirectUris = redirectUris;
            return this;
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder tokenEndpointAuthMethod(final Optional<String> tokenEndpointAuthMethod) {
            this.tokenEndpointAuthMethod = tokenEndpointAuthMethod;
            return this;
        }

        /**
         * Creates the list on first use and appends to it. The order of calls becomes the list
         * order in build().
         */
        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder grantType(final String grantType) {
            if (this.grantTypes == null) {
                this.grantTypes = new ArrayList<>();
            }

            this.grantTypes.add(grantType);
            return this;
        }

        /**
         * Appends all given elements after any added earlier. A null collection throws
         * NullPointerException.
         */
        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder grantTypes(final Collection<? extends String> grantTypes) {
            if (grantTypes == null) {
                throw new NullPointerException("grantTypes cannot be null");
            } else {
                if (this.grantTypes == null) {
                    this.grantTypes = new ArrayList<>();
                }

                this.grantTypes.addAll(grantTypes);
                return this;
            }
        }

        /**
         * Empties the list but keeps it. If the list was never created, the call changes nothing.
         */
        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder clearGrantTypes() {
            if (this.grantTypes != null) {
                this.grantTypes.clear();
            }

            return this;
        }

        /**
         * Follows the same create-on-first-use and append pattern as grantType, for response
         * types.
         */
        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder responseType(final String responseType) {
            if (this.responseTypes == null) {
                this.responseTypes = new ArrayList<>();
            }

            this.responseTypes.add(responseType);
            return this;
        }

        /**
         * Appends rather than replaces, and throws on a null collection, the same as grantTypes.
         */
        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder responseTypes(final Collection<? extends String> responseTypes) {
            if (responseTypes == null) {
                throw new NullPointerException("responseTypes cannot be null");
            } else {
                if (this.responseTypes == null) {
                    this.responseTypes = new ArrayList<>();
                }

                this.responseTypes.addAll(responseTypes);
                return this;
            }
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder clearResponseTypes() {
            if (this.responseTypes != null) {
                this.responseTypes.clear();
            }

            return this;
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder clientUri(final Optional<URI> clientUri) {
            this.clientUri = clientUri;
            return this;
        }

        /**
         * Appends one locale/URI pair to the parallel lists, allocating both lists together on
         * first use.
         */
        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder clientUriTranslation(final Locale clientUriTranslationKey, final URI clientUriTranslationValue) {
            if (this.clientUriTranslationKeys == null) {
                this.clientUriTranslationKeys = new ArrayList<>();
                this.clientUriTranslationValues = new ArrayList<>();
            }

            this.clientUriTranslationKeys.add(clientUriTranslationKey);
            this.clientUriTranslationValues.add(clientUriTranslationValue);
            return this;
        }

        /**
         * Appends every entry of the map. Use clearClientUriTranslations beforehand to replace the
         * contents instead.
         */
        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder clientUriTranslations(final Map<? extends Locale, ? extends URI> clientUriTranslations) {
            if (clientUriTranslations == null) {
                throw new NullPointerException("clientUriTranslations cannot be null");
            } else {
                if (this.clientUriTranslationKeys == null) {
                    this.clientUriTranslationKeys = new ArrayList<>();
                    this.clientUriTranslationValues = new ArrayList<>();
                }

                for (Map.Entry<? extends Locale, ? extends URI> $lombokEntry : clientUriTranslations.entrySet()) {
                    this.clientUriTranslationKeys.add($lombokEntry.getKey());
                    this.clientUriTranslationValues.add($lombokEntry.getValue());
                }

                return this;
            }
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder clearClientUriTranslations() {
            if (this.clientUriTranslationKeys != null) {
                this.clientUriTranslationKeys.clear();
                this.clientUriTranslationValues.clear();
            }

            return this;
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder logoUri(final Optional<URI> logoUri) {
            this.logoUri = logoUri;
            return this;
        }

        /**
         * Works like clientUriTranslation, for logo URIs.
         */
        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder logoUriTranslation(final Locale logoUriTranslationKey, final URI logoUriTranslationValue) {
            if (this.logoUriTranslationKeys == null) {
                this.logoUriTranslationKeys = new ArrayList<>();
                this.logoUriTranslationValues = new ArrayList<>();
            }

            this.logoUriTranslationKeys.add(logoUriTranslationKey);
            this.logoUriTranslationValues.add(logoUriTranslationValue);
            return this;
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder logoUriTranslations(final Map<? extends Locale, ? extends URI> logoUriTranslations) {
            if (logoUriTranslations == null) {
                throw new NullPointerException("logoUriTranslations cannot be null");
            } else {
                if (this.logoUriTranslationKeys == null) {
                    this.logoUriTranslationKeys = new ArrayList<>();
                    this.logoUriTranslationValues = new ArrayList<>();
                }

                for (Map.Entry<? extends Locale, ? extends URI> $lombokEntry : logoUriTranslations.entrySet()) {
                    this.logoUriTranslationKeys.add($lombokEntry.getKey());
                    this.logoUriTranslationValues.add($lombokEntry.getValue());
                }

                return this;
            }
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder clearLogoUriTranslations() {
            if (this.logoUriTranslationKeys != null) {
                this.logoUriTranslationKeys.clear();
                this.logoUriTranslationValues.clear();
            }

            return this;
        }

        /**
         * Creates the scope list on first use and appends to it, keeping call order.
         */
        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder scope(final OAuth2Scope scope) {
            if (this.scopes == null) {
                this.scopes = new ArrayList<>();
            }

            this.scopes.add(scope);
            return this;
        }

        /**
         * Appends all given scopes. A null collection throws NullPointerException.
         */
        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder scopes(final Collection<? extends OAuth2Scope> scopes) {
            if (scopes == null) {
                throw new NullPointerException("scopes cannot be null");
            } else {
                if (this.scopes == null) {
                    this.scopes = new ArrayList<>();
                }

                this.scopes.addAll(scopes);
                return this;
            }
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder clearScopes() {
            if (this.scopes != null) {
                this.scopes.clear();
            }

            return this;
        }

        /**
         * Replaces, rather than appends, the stored list. build() keeps this exact list object.
         */
        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder contacts(final List<String> contacts) {
            this.contacts = contacts;
            return this;
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder tosUri(final Optional<URI> tosUri) {
            this.tosUri = tosUri;
            return this;
        }

        /**
         * Works like the other singular translation adders, for terms-of-service URIs.
         */
        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder tosUriTranslation(final Locale tosUriTranslationKey, final URI tosUriTranslationValue) {
            if (this.tosUriTranslationKeys == null) {
                this.tosUriTranslationKeys = new ArrayList<>();
                this.tosUriTranslationValues = new ArrayList<>();
            }

            this.tosUriTranslationKeys.add(tosUriTranslationKey);
            this.tosUriTranslationValues.add(tosUriTranslationValue);
            return this;
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder tosUriTranslations(final Map<? extends Locale, ? extends URI> tosUriTranslations) {
            if (tosUriTranslations == null) {
                throw new NullPointerException("tosUriTranslations cannot be null");
            } else {
                if (this.tosUriTranslationKeys == null) {
                    this.tosUriTranslationKeys = new ArrayList<>();
                    this.tosUriTranslationValues = new ArrayList<>();
                }

                for (Map.Entry<? extends Locale, ? extends URI> $lombokEntry : tosUriTranslations.entrySet()) {
                    this.tosUriTranslationKeys.add($lombokEntry.getKey());
                    this.tosUriTranslationValues.add($lombokEntry.getValue());
                }

                return this;
            }
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder clearTosUriTranslations() {
            if (this.tosUriTranslationKeys != null) {
                this.tosUriTranslationKeys.clear();
                this.tosUriTranslationValues.clear();
            }

            return this;
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder policyUri(final Optional<URI> policyUri) {
            this.policyUri = policyUri;
            return this;
        }

        /**
         * Works like the other singular translation adders, for policy URIs.
         */
        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder policyUriTranslation(final Locale policyUriTranslationKey, final URI policyUriTranslationValue) {
            if (this.policyUriTranslationKeys == null) {
                this.policyUriTranslationKeys = new ArrayList<>();
                this.policyUriTranslationValues = new ArrayList<>();
            }

            this.policyUriTranslationKeys.add(policyUriTranslationKey);
            this.policyUriTranslationValues.add(policyUriTranslationValue);
            return this;
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder policyUriTranslations(final Map<? extends Locale, ? extends URI> policyUriTranslations) {
            if (policyUriTranslations == null) {
                throw new NullPointerException("policyUriTranslations cannot be null");
            } else {
                if (this.policyUriTranslationKeys == null) {
                    this.policyUriTranslationKeys = new ArrayList<>();
                    this.policyUriTranslationValues = new ArrayList<>();
                }

                for (Map.Entry<? extends Locale, ? extends URI> $lombokEntry : policyUriTranslations.entrySet()) {
                    this.policyUriTranslationKeys.add($lombokEntry.getKey());
                    this.policyUriTranslationValues.add($lombokEntry.getValue());
                }

                return this;
            }
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder clearPolicyUriTranslations() {
            if (this.policyUriTranslationKeys != null) {
                this.policyUriTranslationKeys.clear();
                this.policyUriTranslationValues.clear();
            }

            return this;
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder jwksUri(final Optional<URI> jwksUri) {
            this.jwksUri = jwksUri;
            return this;
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder softwareId(final Optional<String> softwareId) {
            this.softwareId = softwareId;
            return this;
        }

        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder softwareVersion(final Optional<String> softwareVersion) {
            this.softwareVersion = softwareVersion;
            return this;
        }

        /**
         * Overwrites the certificate Optional, which build() passes through unchanged.
         */
        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImplBuilder mtlsCertificate(final Optional<MtlsCertificate> mtlsCertificate) {
            this.mtlsCertificate = mtlsCertificate;
            return this;
        }

        /**
         * Freezes each accumulated collection according to its size. No entries, including lists
         * never touched, gives an immutable empty collection; one entry gives a singleton; more
         * entries give an unmodifiable wrapper over a new LinkedHashMap or ArrayList copy in
         * insertion order. The copies are needed because the builder's own lists stay live and
         * reusable. Other fields, redirectUris and contacts included, go to the all-field
         * constructor as they are, with no validation.
         */
        @Override
        @SuppressFBWarnings(justification = "generated code")
        public OAuth2TechClientMetadataImpl build() {
            Map<Locale, String> clientNameTranslations;
            // A null key list means no translation call has been made, so it counts as size 0.
            switch(this.clientNameTranslationKeys == null ? 0 : this.clientNameTranslationKeys.size()) {
            case 0:
                clientNameTranslations = Collections.emptyMap();
                break;
            case 1:
                // A single pair uses index 0 of both lists, relying on the two lists having equal
                // length.
                clientNameTranslations = Collections.singletonMap(this.clientNameTranslationKeys.get(0), this.clientNameTranslationValues.get(0));
                break;
            default:
                // The capacity keeps all entries within the default 0.75 load factor without a
                // resize. Example: 6 keys give 1 + 6 + (6 - 3) / 3 = 8, and 8 * 0.75 = 6 fits. 2
                // keys give 1 + 2 + (-1) / 3 = 3, because integer division truncates toward zero.
                // From 1073741824 keys upward the capacity is capped at Integer.MAX_VALUE.
                clientNameTranslations = new LinkedHashMap<>(this.clientNameTranslationKeys.size() < 1073741824 ? 1 + this.clientNameTranslationKeys.size() + (this.clientNameTranslationKeys.size() - 3) / 3 : Integer.MAX_VALUE);

                // Puts the pairs in index order. With duplicate keys, the later value replaces the
                // earlier one while the key keeps its first position.
                for(int $i = 0; $i < this.clientNameTranslationKeys.size(); ++$i) {
                    clientNameTranslations.put(this.clientNameTranslationKeys.get($i), this.clientNameTranslationValues.get($i));
                }

                // The wrapper stops callers from changing the built metadata's map, and the
                // builder keeps no reference to the map it wraps.
                clientNameTranslations = Collections.unmodifiableMap(clientNameTranslations);
            }

            List<String> grantTypes;
            switch(this.grantTypes == null ? 0 : this.grantTypes.size()) {
            case 0:
                grantTypes = Collections.emptyList();
                break;
            case 1:
                // singletonList captures the element, so clearing the builder later does not
                // affect the built list.
                grantTypes = Collections.singletonList(this.grantTypes.get(0));
                break;
            default:
                // Copies before wrapping. Wrapping the builder's own ArrayList would let later
                // grantType calls show up in instances already built.
                grantTypes = Collections.unmodifiableList(new ArrayList<>(this.grantTypes));
            }

            List<String> responseTypes;
            switch(this.responseTypes == null ? 0 : this.responseTypes.size()) {
            case 0:
                responseTypes = Collections.emptyList();
                break;
            case 1:
                responseTypes = Collections.singletonList(this.responseTypes.get(0));
                break;
            default:
                // Uses the same copy-then-wrap step as grantTypes, so later responseType calls
                // stay out of this instance.
                responseTypes = Collections.unmodifiableList(new ArrayList<>(this.responseTypes));
            }

            Map<Locale, URI> clientUriTranslations;
            // Applies the same size-based freezing as clientNameTranslations, with the same
            // capacity rule and the same later-value-wins behavior for duplicate keys.
            switch(this.clientUriTranslationKeys == null ? 0 : this.clientUriTranslationKeys.size()) {
            case 0:
                clientUriTranslations = Collections.emptyMap();
                break;
            case 1:
                clientUriTranslations = Collections.singletonMap(this.clientUriTranslationKeys.get(0), this.clientUriTranslationValues.get(0));
                break;
            default:
                clientUriTranslations = new LinkedHashMap<>(this.clientUriTranslationKeys.size() < 1073741824 ? 1 + this.clientUriTranslationKeys.size() + (this.clientUriTranslationKeys.size() - 3) / 3 : Integer.MAX_VALUE);

                for(int $i = 0; $i < this.clientUriTranslationKeys.size(); ++$i) {
                    clientUriTranslations.put(this.clientUriTranslationKeys.get($i), this.clientUriTranslationValues.get($i));
                }

                clientUriTranslations = Collections.unmodifiableMap(clientUriTranslations);
            }

            Map<Locale, URI> logoUriTranslations;
            // Logo URI translations are frozen the same way, keyed by Locale.
            switch(this.logoUriTranslationKeys == null ? 0 : this.logoUriTranslationKeys.size()) {
            case 0:
                logoUriTranslations = Collections.emptyMap();
                break;
            case 1:
                logoUriTranslations = Collections.singletonMap(this.logoUriTranslationKeys.get(0), this.logoUriTranslationValues.get(0));
                break;
            default:
                logoUriTranslations = new LinkedHashMap<>(this.logoUriTranslationKeys.size() < 1073741824 ? 1 + this.logoUriTranslationKeys.size() + (this.logoUriTranslationKeys.size() - 3) / 3 : Integer.MAX_VALUE);

                for(int $i = 0; $i < this.logoUriTranslationKeys.size(); ++$i) {
                    logoUriTranslations.put(this.logoUriTranslationKeys.get($i), this.logoUriTranslationValues.get($i));
                }

                logoUriTranslations = Collections.unmodifiableMap(logoUriTranslations);
            }

            List<OAuth2Scope> scopes;
            // Scopes are frozen the same way as grant types: empty, singleton, or an unmodifiable
            // copy.
            switch(this.scopes == null ? 0 : this.scopes.size()) {
            case 0:
                scopes = Collections.emptyList();
                break;
            case 1:
                scopes = Collections.singletonList(this.scopes.get(0));
                break;
            default:
                scopes = Collections.unmodifiableList(new ArrayList<>(this.scopes));
            }

            Map<Locale, URI> tosUriTranslations;
            // Terms-of-service translations use the same size-based freezing.
            switch(this.tosUriTranslationKeys == null ? 0 : this.tosUriTranslationKeys.size()) {
            case 0:
                tosUriTranslations = Collections.emptyMap();
                break;
            case 1:
                tosUriTranslations = Collections.singletonMap(this.tosUriTranslationKeys.get(0), this.tosUriTranslationValues.get(0));
                break;
            default:
                tosUriTranslations = new LinkedHashMap<>(this.tosUriTranslationKeys.size() < 1073741824 ? 1 + this.tosUriTranslationKeys.size() + (this.tosUriTranslationKeys.size() - 3) / 3 : Integer.MAX_VALUE);

                for(int $i = 0; $i < this.tosUriTranslationKeys.size(); ++$i) {
                    tosUriTranslations.put(this.tosUriTranslationKeys.get($i), this.tosUriTranslationValues.get($i));
                }

                tosUriTranslations = Collections.unmodifiableMap(tosUriTranslations);
            }

            Map<Locale, URI> policyUriTranslations;
            // Policy translations use the same size-based freezing.
            switch(this.policyUriTranslationKeys == null ? 0 : this.policyUriTranslationKeys.size()) {
            case 0:
                policyUriTranslations = Collections.emptyMap();
                break;
            case 1:
                policyUriTranslations = Collections.singletonMap(this.policyUriTranslationKeys.get(0), this.policyUriTranslationValues.get(0));
                break;
            default:
                policyUriTranslations = new LinkedHashMap<>(this.policyUriTranslationKeys.size() < 1073741824 ? 1 + this.policyUriTranslationKeys.size() + (this.policyUriTranslationKeys.size() - 3) / 3 : Integer.MAX_VALUE);

                for(int $i = 0; $i < this.policyUriTranslationKeys.size(); ++$i) {
                    policyUriTranslations.put(this.policyUriTranslationKeys.get($i), this.policyUriTranslationValues.get($i));
                }

                policyUriTranslations = Collections.unmodifiableMap(policyUriTranslations);
            }

            // Arguments are positional and must follow the constructor's parameter order.
            // Reordering that constructor's parameters means changing this call to match,
            // otherwise fields of the same type, such as the several Optional<URI> values, would
            // be silently swapped.
            return new OAuth2TechClientMetadataImpl(this.clientId, this.authorizationServerId, this.clientSecret, this.clientName, clientNameTranslations, this.clientIdIssuedAt, this.redirectUris, this.tokenEndpointAuthMethod, grantTypes, responseTypes, this.clientUri, clientUriTranslations, this.logoUri, logoUriTranslations, scopes, this.contacts, this.tosUri, tosUriTranslations, this.policyUri, policyUriTranslations, this.jwksUri, this.softwareId, this.softwareVersion, this.mtlsCertificate);
        }

        /**
         * Prints the raw builder state. Each translation map appears as its two parallel lists
         * under $key and $value labels, and fields never set print as null.
         */
        @Override
        @SuppressFBWarnings(justification = "generated code")
        public String toString() {
            return "OAuth2TechClientMetadataImpl.OAuth2TechClientMetadataImplBuilder(clientId=" + this.clientId + ", authorizationServerId=" + this.authorizationServerId + ", clientSecret=" + this.clientSecret + ", clientName=" + this.clientName + ", clientNameTranslations$key=" + this.clientNameTranslationKeys + ", clientNameTranslations$value=" + this.clientNameTranslationValues + ", clientIdIssuedAt=" + this.clientIdIssuedAt + ", redirectUris=" + this.redirectUris + ", tokenEndpointAuthMethod=" + this.tokenEndpointAuthMethod + ", grantTypes=" + this.grantTypes + ", responseTypes=" + this.responseTypes + ", clientUri=" + this.clientUri + ", clientUriTranslations$key=" + this.clientUriTranslationKeys + ", clientUriTranslations$value=" + this.clientUriTranslationValues + ", logoUri=" + this.logoUri + ", logoUriTranslations$key=" + this.logoUriTranslationKeys + ", logoUriTranslations$value=" + this.logoUriTranslationValues + ", scopes=" + this.scopes + ", contacts=" + this.contacts + ", tosUri=" + this.tosUri + ", tosUriTranslations$key=" + this.tosUriTranslationKeys + ", tosUriTranslations$value=" + this.tosUriTranslationValues + ", policyUri=" + this.policyUri + ", policyUriTranslations$key=" + this.policyUriTranslationKeys + ", policyUriTranslations$value=" + this.policyUriTranslationValues + ", jwksUri=" + this.jwksUri + ", softwareId=" + this.softwareId + ", softwareVersion=" + this.softwareVersion + ", mtlsCertificate=" + this.mtlsCertificate + ")";
        }
    }
}
