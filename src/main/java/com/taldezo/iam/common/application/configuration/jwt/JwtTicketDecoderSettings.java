/*
 * Holds the settings of a JWT ticket decoder plugin as annotated properties, checks them at
 * configuration time, and hands decoding to a delegate built from them. Two static validators
 * inspect the raw plugin configuration before activation: one checks that the ticket keys are
 * pairwise distinct, and one passes the JSON-claims list to a shared registered-claims check.
 * Property values arrive either through the plugin framework or through the builder constructor.
 * afterConfigActivation then turns them into a JwtTicketDecoderImpl, with nulls mapped to empty
 * lists or Optionals. decode forwards every call to that delegate. The order is therefore fixed:
 * set the properties, activate, then decode.
 */
package com.taldezo.iam.common.application.configuration.jwt;

import com.taldezo.iam.base.misc.time.RealTimeProvider;
import com.taldezo.iam.common.api.application.configuration.claims.ClaimsValidatorConfig;
import com.taldezo.iam.common.domain.service.jwt.JwtTicketDecoderImpl;
import com.taldezo.iam.common.domain.service.jwt.JwtTicketEncoderDecoderSettingsValidator;
import com.taldezo.iam.common.domain.service.jwt.encryption.JwtTicketDecrypter;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignatureVerifier;
import com.taldezo.iam.core.domain.service.jwt.JwtTicketDecoder;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementation of {@link JwtTicketDecoder}.
 * For general JWT related issues, refer to {@link JwtTicketDecoderImpl}.
 */
@Plugin(description = "<p>Configures the JWT (JSON Web Token) ticket decoder.</p>"
        + "<p>The <em>decoder</em> verifies a ticket's MAC or signature and decrypts it in case "
        + "encryption is enabled. A ticket is required to contain at least a subject ('sub' claim) and an expiration date ('exp' claim). "
        + "Additionally an issuer ('iss' claim) and audience ('aud' claim) might be required, "
        + "if configured. A 'not before' ('nbf' claim) is validated if present but only mandatory if configured to be.</p>"
        + "<p>If the ticket starts with a \"Bearer \" prefix (e.g. from a HTTP Authorization header), "
        + "the prefix is removed before decoding the JWT.</p>", displayName = "JWT Ticket Decoder")
@Groups(
        groupSequence = {JwtTicketDecoderSettings.CLAIM_SETTINGS, "Security Settings"},
        openGroups = {JwtTicketDecoderSettings.CLAIM_SETTINGS, "Security Settings"})
@NoArgsConstructor
public class JwtTicketDecoderSettings implements JwtTicketDecoder {

    // This value is the group identifier used both in the @Groups sequence and in every
    // claim-related @GroupProperty, so the two always refer to the same group.
    public static final String CLAIM_SETTINGS = " Claim Settings";

    // Only this ticket key is mandatory. It is passed unwrapped as the first builder argument in
    // afterConfigActivation, it takes part in the ticket key conflict check, and it is the only
    // setting with a public getter.
    @StringProperty(
            description = "<p>The ticket key for the username. The username in the 'sub' claim of the JWT will be written to the IAM "
                    + "ticket using this ticket key.</p>"
                    + "<p>If using this ticket decoder for the loginapp's \"SSO Ticket Feature\", the value of this attribute must be \"username\".</p>",
            optional = false,
            exampleValues = "username"
    )
    @GroupProperty(groupIdentifier = CLAIM_SETTINGS)
    private String usernameTicketKey;
    // The conflict validator reads the configured value under this name, so it has to stay equal
    // to the field name. The same applies to the other *_PROPERTY_NAME constants.
    private static final String USERNAME_TICKET_KEY_PROPERTY_NAME = "usernameTicketKey";

    // Passed straight to the delegate builder. The default of true applies only to instances built
    // from configuration; the builder constructor leaves it false unless it is set.
    @BooleanProperty(
        description = "If set to true, the incoming JWT must have a 'nbf' claim. Note that this setting does not affect "
            + "validation of the 'nbf' claim. If this claim is present, it will always be validated.",
        optional = true,
        defaultValue = "true")
    @GroupProperty(groupIdentifier = CLAIM_SETTINGS)
    private boolean notBeforeIsMandatory;

    // Example: with a skew of 5, a token whose 'nbf' lies 3 seconds in the future is still
    // accepted, and one 10 seconds ahead is not.
    @IntegerProperty(
        description = "The configured value in seconds is added to the current time before validating the 'nbf' claim. "
            + "The motivation to compare the 'nbf' claim with a time in the future is to avoid clock synchronization problems with the JWT issuer.",
        optional = true,
        defaultValue = 5,
        minValue = 0,
        exampleValues = { 5, 60, 3600 })
    @GroupProperty(groupIdentifier = CLAIM_SETTINGS)
    private int validNotBeforeSkew;

    // In afterConfigActivation a null value becomes Optional.empty(). Any other value, including
    // an empty string, is passed as a present Optional. It is one of the six keys compared by
    // ensureTicketKeysAreNotConflicting.
    @StringProperty(
        description = "The ticket key for the not before claim. The JWT not before claim ('nbf') will be written to "
            + "that field. Note that this field is optional. If not set, the 'nbf' claim of the JWT won't be "
            + "written into the ticket.",
        optional = true)
    @GroupProperty(groupIdentifier = CLAIM_SETTINGS)
    private String notBeforeTicketKey;
    private static final String NOT_BEFORE_TICKET_KEY_PROPERTY_NAME = "notBeforeTicketKey";

    // Like the other mandatory flags, this defaults to true only through configuration, and it is
    // forwarded to the delegate unchanged.
    @BooleanProperty(
        description = "If set to true, the incoming JWT must have a 'iat' claim.",
        optional = true,
        defaultValue = "true")
    @GroupProperty(groupIdentifier = CLAIM_SETTINGS)
    private boolean issuedAtIsMandatory;

    // Wrapped with Optional.ofNullable before it reaches the delegate, and included in the ticket
    // key conflict check.
    @StringProperty(
        description = "The ticket key for the issued at claim. The JWT issued at claim ('iat') will be written to "
            + "that field. Note that this field is optional. If not set, the 'iat' claim of the JWT won't be "
            + "written into the ticket.",
        optional = true)
    @GroupProperty(groupIdentifier = CLAIM_SETTINGS)
    private String issuedAtTicketKey;
    private static final String ISSUED_AT_TICKET_KEY_PROPERTY_NAME = "issuedAtTicketKey";

    // Only the presence of 'iss' is governed by this flag. Whether its value is checked depends on
    // allowedIssuers, going by the property description.
    @BooleanProperty(
        description = "If set to true, the incoming JWT must have an 'iss' claim. Note that this setting does not affect "
            + "validation of the 'iss' claim. If this claim is present, it will always be validated against the configured "
            + "list of allowed issuers.",
        optional = true,
        defaultValue = "true")
    @GroupProperty(groupIdentifier = CLAIM_SETTINGS)
    private boolean issuerIsMandatory;

    // A null list is replaced by List.of() in afterConfigActivation, so the delegate always
    // receives a list. An unconfigured list and an empty one are therefore the same to the
    // decoder.
    @StringListProperty(
        description = "The allowed values for the issuer claim ('iss') in the JWT. If not configured, the issuer claim is not validated.",
        optional = true,
        exampleElements = { "Airlock IAM", "Example Issuer" })
    @GroupProperty(groupIdentifier = CLAIM_SETTINGS)
    private List<String> allowedIssuers;

    // Null becomes Optional.empty() during activation. A non-empty value must differ from every
    // other configured ticket key, or validation fails.
    @StringProperty(
        description = "The ticket key for the issuer claim. The JWT issuer claim ('iss') will be written to that field. "
            + "Note that this field is optional. If not set, the 'iss' claim of the JWT won't be written into the ticket.",
        optional = true)
    @GroupProperty(groupIdentifier = CLAIM_SETTINGS)
    private String issuerTicketKey;
    private static final String ISSUER_TICKET_KEY_PROPERTY_NAME = "issuerTicketKey";

    // Unlike the issuer flag, this one defaults to false, so by default a token without 'aud' is
    // not rejected for lacking it.
    @BooleanProperty(
        description = "If set to true, the incoming JWT must have a 'aud' claim. Note that this setting does not affect "
            + "validation of the 'aud' claim. If this claim is present, it will always be validated against the configured "
            + "expected audience entry.",
        optional = true,
        defaultValue = "false")
    @GroupProperty(groupIdentifier = CLAIM_SETTINGS)
    private boolean audienceIsMandatory;

    // By the description, one shared entry is enough. Example: a token with aud ["a","b"] and a
    // configured list ["b","c"] pass on "b". A null list reaches the delegate as List.of().
    @StringListProperty(
        description = "A list of accepted entries for the audience claim ('aud') of the JWT. If not configured, the audience claim is not validated. "
            + "To pass validation there must be at least one entry that is present in the audience claim and in the configured list.",
        optional = true,
        exampleElements = { "Airlock IAM", "Example Audience" })
    @GroupProperty(groupIdentifier = CLAIM_SETTINGS)
    private List<String> allowedAudiences;

    // Null maps to Optional.empty() in afterConfigActivation, and the key is part of the pairwise
    // uniqueness check.
    @StringProperty(
        description = "The ticket key for the audience claim. The JWT audience claim ('aud') will be written to "
            + "that field. Note that this field is optional. If not set, the 'aud' claim of the JWT won't be "
            + "written into the ticket.",
        optional = true)
    @GroupProperty(groupIdentifier = CLAIM_SETTINGS)
    private String audienceTicketKey;
    private static final String AUDIENCE_TICKET_KEY_PROPERTY_NAME = "audienceTicketKey";

    // Defaults to false through configuration and is forwarded unchanged. jwtIdTicketKey controls
    // separately whether the 'jti' value is copied into the ticket.
    @BooleanProperty(
        description = "If set to true, the incoming JWT must have a 'jti' claim.",
        optional = true,
        defaultValue = "false")
    @GroupProperty(groupIdentifier = CLAIM_SETTINGS)
    private boolean jwtIdIsMandatory;

    // Duplicate entries are rejected by unique = true. Registered claim names are rejected by
    // ensureClaimsStoredAsJsonContainsNoRegisteredClaims.
    @StringListProperty(
        displayName = "Claims Stored As JSON",
        description = "The claim names that should be interpreted as JSON in the received JWT. If such a claim "
            + "does not exist in the JWT, it is not written into the ticket. The ticket key is "
            + "always the claim name. If the JSON of this claim is invalid, an exception is thrown. "
            + "<br><b>Note:</b> It is not allowed to specify registered claims here. Registered claims are always "
            + "propagated as specified in RFC 7519. ",
        optional = true,
        unique = true,
        exampleElements = "orgs")
    @GroupProperty(groupIdentifier = CLAIM_SETTINGS)
    private List<String> claimsStoredAsJson;
    // The JWT validator helper looks up the list under this name.
    private static final String CLAIMS_STORED_AS_JSON_PROPERTY_NAME = "claimsStoredAsJson";

    // Setting this to "uniqueId" while usernameTicketKey is also "uniqueId" is rejected by the
    // conflict validator, because both values land in the same list.
    @StringProperty(
        description = "The ticket key for the JWT ID claim. The JWT ID claim ('jti') will be written to "
            + "that field. Note that this field is optional. If not set, the 'jti' claim of the JWT won't be "
            + "written into the ticket. In order to use the 'jti' claim as unique ID for the ticket, you must "
            + "specify 'uniqueId' here. This is mandatory for Ticket-SSO-Setups.",
        optional = true,
        exampleValues = "uniqueId")
    @GroupProperty(groupIdentifier = CLAIM_SETTINGS)
    private String jwtIdTicketKey;
    private static final String JWT_ID_TICKET_KEY_PROPERTY_NAME = "jwtIdTicketKey";

    // During activation each entry is reduced to the result of its getLogic(), kept in list order.
    // A null list yields no additional validators.
    @PluginListProperty(
        description = "List of additional claim validators.",
        optional = true)
    @GroupProperty(groupIdentifier = CLAIM_SETTINGS)
    private List<ClaimsValidatorConfig> additionalClaimValidators;

    // Unlike decrypter, this value is passed to the delegate builder as it is, without an Optional
    // wrapper. The builder constructor does not require it.
    @PluginProperty(
            description = "The settings that are used for verifying the MAC or signature of the JWT.",
            optional = false)
    @GroupProperty(groupIdentifier = "Security Settings")
    private JwtSignatureVerifier signatureVerifier;

    // Passed to the delegate as Optional.ofNullable(decrypter), so leaving it unset gives
    // Optional.empty().
    @PluginProperty(
            description = "The settings that are used for decrypting the JWT. If no plugin is configured, the JWT must be unencrypted.",
            optional = true)
    @GroupProperty(groupIdentifier = "Security Settings")
    private JwtTicketDecrypter decrypter;

    // This stays null until afterConfigActivation runs, and decode refuses to work before then.
    private JwtTicketDecoderImpl ticketDecoder;

    // Instances built this way bypass the configuration validators and the property defaults.
    // Unset booleans are false and an unset skew is 0, not the annotated true/5.
    // afterConfigActivation must still be called before decode.
    @Builder
    public JwtTicketDecoderSettings(String usernameTicketKey,
                                    boolean notBeforeIsMandatory,
                                    int validNotBeforeSkew,
                                    String notBeforeTicketKey,
                                    boolean issuedAtIsMandatory,
                                    String issuedAtTicketKey,
                                    boolean issuerIsMandatory,
                                    List<String> allowedIssuers,
                                    String issuerTicketKey,
                                    boolean audienceIsMandatory,
                                    List<String> allowedAudiences,
                                    String audienceTicketKey,
                                    boolean jwtIdIsMandatory,
                                    List<String> claimsStoredAsJson,
                                    String jwtIdTicketKey,
                                    List<ClaimsValidatorConfig> additionalClaimValidators,
                                    JwtSignatureVerifier signatureVerifier,
                                    JwtTicketDecrypter decrypter) {
        // The constructor only assigns, with no checks or defaults. List arguments are stored as
        // the same instances the caller passed, and null is accepted for every reference. Nulls
        // are only replaced later, in afterConfigActivation.
        this.usernameTicketKey = usernameTicketKey;
        this.notBeforeIsMandatory = notBeforeIsMandatory;
        this.validNotBeforeSkew = validNotBeforeSkew;
        this.notBeforeTicketKey = notBeforeTicketKey;
        this.issuedAtIsMandatory = issuedAtIsMandatory;
        this.issuedAtTicketKey = issuedAtTicketKey;
        this.issuerIsMandatory = issuerIsMandatory;
        this.allowedIssuers = allowedIssuers;
        this.issuerTicketKey = issuerTicketKey;
        this.audienceIsMandatory = audienceIsMandatory;
        this.allowedAudiences = allowedAudiences;
        this.audienceTicketKey = audienceTicketKey;
        this.jwtIdIsMandatory = jwtIdIsMandatory;
        this.claimsStoredAsJson = claimsStoredAsJson;
        this.jwtIdTicketKey = jwtIdTicketKey;
        this.additionalClaimValidators = additionalClaimValidators;
        this.signatureVerifier = signatureVerifier;
        this.decrypter = decrypter;
    }

    // This works on the raw plugin configuration, not on the field values, so it can reject a
    // configuration before it is activated.
    @ConfigurationValidator(localOnly = true)
    public static void ensureTicketKeysAreNotConflicting(PluginConfiguration pc, ConfigurationEnvironment env,
            ConfigurationContext context, Environment valenv)
            throws PropertyConstraintViolationException, PropertyTypeMismatchException {
        // Null and empty values are dropped first, so optional ticket keys left unset never count
        // as a conflict with each other.
        List<String> notEmptyTicketKeys = listWithNonEmptyItems(Arrays.asList(
                StringPropertyValueReader.effectiveStringConfigValue(pc, USERNAME_TICKET_KEY_PROPERTY_NAME, env, context),
                StringPropertyValueReader.effectiveStringConfigValue(pc, NOT_BEFORE_TICKET_KEY_PROPERTY_NAME, env, context),
                StringPropertyValueReader.effectiveStringConfigValue(pc, ISSUED_AT_TICKET_KEY_PROPERTY_NAME, env, context),
                StringPropertyValueReader.effectiveStringConfigValue(pc, ISSUER_TICKET_KEY_PROPERTY_NAME, env, context),
                StringPropertyValueReader.effectiveStringConfigValue(pc, AUDIENCE_TICKET_KEY_PROPERTY_NAME, env, context),
                StringPropertyValueReader.effectiveStringConfigValue(pc, JWT_ID_TICKET_KEY_PROPERTY_NAME, env, context)
        ));
        // Any repeated key makes the set smaller than the list. Example: username "username" and
        // jwtId "username" give a list of 2 and a set of 1, which is rejected. Comparison is by
        // String.equals, so "uniqueId" and "UniqueId" do not conflict.
        if (notEmptyTicketKeys.size() != new HashSet<>(notEmptyTicketKeys).size()) {
            // The violation is reported under the combined name "Ticket Keys" rather than a single
            // property, because the conflict spans several properties. The message does not say
            // which keys collide.
            throw new PropertyConstraintViolationException("Ticket Keys", pc, env, context, "There are conflicting ticket key names. "
                    + "The keys must be pairwise unequal.");
        }
    }

    // isNotEmpty is false for null and "", but true for whitespace-only strings, so " " is kept
    // and takes part in the conflict check.
    private static List<String> listWithNonEmptyItems(List<String> list) {
        // The returned list keeps the input order and any duplicates, which the caller needs so
        // that it can compare the list size with the set size.
        return list.stream().filter(StringUtils::isNotEmpty).collect(Collectors.toList());
    }

    // This covers only the registered-name rule for claimsStoredAsJson. Duplicate entries in that
    // list are handled by the unique = true flag on the property, not here.
    @ConfigurationValidator(localOnly = true)
    public static void ensureClaimsStoredAsJsonContainsNoRegisteredClaims(PluginConfiguration pc, ConfigurationEnvironment env,
            ConfigurationContext context, Environment valenv)
            throws PropertyConstraintViolationException, PropertyTypeMismatchException {
        // The shared check against registered JWT claim names lives in the validator used for both
        // the encoder and the decoder. It only inspects the property named here.
        JwtTicketEncoderDecoderSettingsValidator.ensureListDoesNotContainRegisteredClaims(pc, env, context,
                CLAIMS_STORED_AS_JSON_PROPERTY_NAME);
    }

    // Builds the real decoder from the activated property values. Until this has run, decode
    // throws. Each activation replaces the previous decoder.
    @AfterConfigActivation
    void afterConfigActivation() {
        // Every activation creates a new RealTimeProvider and a new delegate. Null lists are
        // turned into empty lists and null keys or decrypter into Optional.empty(), so the
        // delegate never sees a null for these optional settings. The username key and the
        // signature verifier are passed as they are. Example: with allowedIssuers null and
        // issuerTicketKey "iss", the delegate gets List.of() and Optional.of("iss").
        ticketDecoder = JwtTicketDecoderImpl.builder(
                usernameTicketKey,
                signatureVerifier,
                new RealTimeProvider())
                .notBeforeIsMandatory(notBeforeIsMandatory)
                .issuedAtIsMandatory(issuedAtIsMandatory)
                .issuerIsMandatory(issuerIsMandatory)
                .audienceIsMandatory(audienceIsMandatory)
                .jwtIdIsMandatory(jwtIdIsMandatory)
                .additionalClaimValidators(Optional.ofNullable(additionalClaimValidators).orElse(List.of()).stream()
                        .map(ClaimsValidatorConfig::getLogic)
                        .collect(Collectors.toList()))
                .validNotBeforeSkew(validNotBeforeSkew)
                .notBeforeTicketKey(Optional.ofNullable(notBeforeTicketKey))
                .issuedAtTicketKey(Optional.ofNullable(issuedAtTicketKey))
                .allowedIssuers(Optional.ofNullable(allowedIssuers).orElse(List.of()))
                .issuerTicketKey(Optional.ofNullable(issuerTicketKey))
                .allowedAudiences(Optional.ofNullable(allowedAudiences).orElse(List.of()))
                .audienceTicketKey(Optional.ofNullable(audienceTicketKey))
                .jwtIdTicketKey(Optional.ofNullable(jwtIdTicketKey))
                .decrypter(Optional.ofNullable(decrypter))
                .claimsStoredAsJson(Optional.ofNullable(claimsStoredAsJson).orElse(List.of()))
                .build();
    }


    // Any "Bearer " prefix handling, signature verification, decryption and claim validation
    // happen in the delegate.
    @Override
    public Ticket decode(String ticketString, @Nullable String urlEncodingScheme)
            throws TicketEncodingException {
        // This fails with a NullPointerException carrying this message when the instance was never
        // activated, for example when it was created through the builder alone.
        return Objects
                .requireNonNull(ticketDecoder, "AfterConfigActivation has not been called")
                .decode(ticketString, urlEncodingScheme);
    }

    // Returns the field directly, so it works before activation and gives null if the builder left
    // the key unset.
    public String getUsernameTicketKey() {
        return usernameTicketKey;
    }
}
