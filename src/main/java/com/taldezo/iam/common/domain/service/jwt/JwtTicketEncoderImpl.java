/*
 * Turns a ticket, a map of keys to one or more string values, into a compact JWT string: the
 * ticket is first mapped to a claims set, then signed by the configured signer, and if an
 * encrypter is configured the signed token is encrypted as well. The claims set gets 'nbf' and
 * 'iat' from the time provider, then 'sub', 'exp', 'iss', 'aud' and 'jti' from the ticket or from
 * configuration, then configured array and JSON claims, and finally every remaining ticket entry.
 * A ticket key that clashes with a configured or generated registered claim makes encoding fail
 * with TicketEncodingException. Settings are fixed when the builder builds the instance, and each
 * encode call only reads them.
 */
package com.taldezo.iam.common.domain.service.jwt;

import com.taldezo.iam.base.misc.json.JsonCoding;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.domain.model.jwt.JwtClaimsSet;
import com.taldezo.iam.common.domain.model.jwt.encryption.JweToken;
import com.taldezo.iam.common.domain.model.jwt.signature.JsonWebSignatureToken;
import com.taldezo.iam.common.domain.service.jwt.encryption.JwtTicketEncrypter;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSigner;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignerException;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.core.misc.util.ticket.SecureTicketEncoder;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.nimbusds.jwt.JWTClaimsSet;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nonnull;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.NonNull;

import org.apache.commons.collections4.CollectionUtils;
import org.jooq.tools.StringUtils;

/**
 * Encode a {@link Ticket} into a signed (and potentially encrypted) JWT.
 *
 * <p>When encoding a ticket, the carrying Json Web Token (JWT) will have a set of claims, set according
 * to the given constructor parameters.</p>
 */
public final class JwtTicketEncoderImpl implements SecureTicketEncoder {

    private static final ELogger LOG = ELoggerFactory.getLogger(JwtTicketEncoderImpl.class);

    /**
     * Registered JWT claim names; ticket keys with these names are checked against generated or
     * configured values and are never copied as plain custom claims.
     */
    private static final String SUBJECT_CLAIM = "sub";
    private static final String EXPIRY_CLAIM = "exp";
    private static final String NOT_BEFORE_CLAIM = "nbf";
    private static final String ISSUED_AT_CLAIM = "iat";
    private static final String ISSUER_CLAIM = "iss";
    private static final String AUDIENCE_CLAIM = "aud";
    private static final String JWT_ID_CLAIM = "jti";

    /**
     * Ticket key whose single value becomes the 'sub' claim; when empty, no 'sub' claim is written
     * at all.
     */
    @NonNull
    private final Optional<String> usernameTicketKey;
    @NonNull
    private final JwtSigner signer;
    @NonNull
    private final TimeProvider timeProvider;
    /**
     * Lifetime in seconds counted from the current time; null means no lifetime is configured, and
     * it is the only setting the constructor lets be null.
     */
    private Integer expirationTime;
    /**
     * Seconds subtracted from the current instant to give 'nbf'; 0 makes 'nbf' equal to the
     * current time.
     */
    @NonNull
    private Integer validNotBeforeSkew;
    /**
     * When true, a random UUID becomes 'jti' if the ticket supplies neither a unique id nor a
     * 'jti' value.
     */
    private boolean enforceJwtId;
    @NonNull
    private Optional<String> issuer;
    /**
     * Configured 'aud' values; an empty list means no audience is configured.
     */
    @NonNull
    private List<String> audience;
    /**
     * Claim names always written as a JSON array of the ticket's values, even when the ticket
     * lacks the key.
     */
    @NonNull
    private List<String> claimsStoredAsArray;
    /**
     * Claim names whose first ticket value is parsed as JSON text and written as the parsed
     * structure.
     */
    @NonNull
    private List<String> claimsStoredAsJson;
    @NonNull
    private Optional<JwtTicketEncrypter> encrypter;
    /**
     * When true the ticket's own expiry date feeds 'exp' and a ticket 'exp' key is rejected; when
     * false only a configured expirationTime gives 'exp'.
     */
    private boolean useTicketExpiryDate;

    /**
     * Holds the defaults that the static builder methods copy into a fresh builder through
     * toBuilder; expirationTime is left null here, so no lifetime is configured unless the builder
     * sets one.
     */
    private JwtTicketEncoderImpl(@Nonnull JwtSigner signer,
                                 @Nonnull TimeProvider timeProvider) {
        this.usernameTicketKey = Optional.empty();
        this.signer = signer;
        this.timeProvider = timeProvider;
        this.validNotBeforeSkew = 0;
        this.enforceJwtId = false;
        this.issuer = Optional.empty();
        this.audience = Collections.emptyList();
        this.claimsStoredAsArray = Collections.emptyList();
        this.claimsStoredAsJson = Collections.emptyList();
        this.encrypter = Optional.empty();
        this.useTicketExpiryDate = true;
    }

    /**
     * Starts from the defaults and sets the username key, so the ticket must then hold a value for
     * that key or encoding fails.
     */
    public static JwtTicketEncoderImplBuilder builder(String usernameTicketKeyVal, JwtSigner signer,
                                                      TimeProvider timeProvider) {
        return new JwtTicketEncoderImpl(signer, timeProvider)
                .toBuilder()
                .usernameTicketKey(Optional.of(usernameTicketKeyVal));
    }

    /**
     * Starts from the defaults without a username key, so tokens from the result carry no 'sub'
     * claim.
     */
    public static JwtTicketEncoderImplBuilder builder(JwtSigner signer, TimeProvider timeProvider) {
        return new JwtTicketEncoderImpl(signer, timeProvider)
                .toBuilder();
    }

    /**
     * Rejects a null ticket before any claim is built; all further work and every failure come
     * from jwt.
     */
    @Override
    public String encode(Ticket ticket, String urlEncodingScheme) throws TicketEncodingException {
        Objects.requireNonNull(ticket, "ticket must not be null");
        LOG.debug("Starting to encode the JWT ticket.");

        return jwt(ticket);
    }

    /**
     * Signing always comes first, so with an encrypter the result is an encrypted token wrapping
     * the signed one; without it the signed token string is returned.
     */
    private String jwt(Ticket ticket) throws TicketEncodingException {
        JsonWebSignatureToken signedJwt = signedJwt(ticket);
        return encrypter.isPresent() ? encryptedJwt(signedJwt).getJwe() : signedJwt.tokenString();
    }

    /**
     * Wraps a signer failure in TicketEncodingException, so callers of encode see a single checked
     * exception type.
     */
    private JsonWebSignatureToken signedJwt(Ticket ticket) throws TicketEncodingException {
        try {
            JsonWebSignatureToken signedJwt = signer.sign(jwtClaimsSetFor(ticket));
            LOG.debug("Successfully signed the JWT ticket.");
            return signedJwt;

        } catch (JwtSignerException e) {
            throw new TicketEncodingException("Could not sign ticket", e);
        }
    }

    private JweToken encryptedJwt(JsonWebSignatureToken signedJwt) throws TicketEncodingException {
        JweToken encryptedJwt = encrypter.get().encrypt(signedJwt);
        LOG.debug("Successfully encrypted the JWT ticket.");
        return encryptedJwt;
    }

    /**
     * Claims are added in a fixed order and the custom passes run last, yet addCustomClaims skips
     * every key handled earlier, so it cannot overwrite them; only a name listed both as array and
     * as JSON is written twice, and the JSON value then wins because the builder keeps the last
     * value per name. The result is handed on as the JSON text of the built claims set.
     */
    private JwtClaimsSet jwtClaimsSetFor(Ticket ticket) throws TicketEncodingException {
        JWTClaimsSet.Builder claimSetBuilder = new JWTClaimsSet.Builder()
                .notBeforeTime(notBeforeTime(ticket))
                .issueTime(issueTime(ticket));

        username(ticket).ifPresent(claimSetBuilder::subject);
        expirationTime(ticket).ifPresent(claimSetBuilder::expirationTime);
        issuer(ticket).ifPresent(claimSetBuilder::issuer);
        audience(ticket).ifPresent(claimSetBuilder::audience);
        jwtId(ticket).ifPresent(claimSetBuilder::jwtID);

        addCustomArrayClaims(ticket, claimSetBuilder);
        addCustomJsonClaims(ticket, claimSetBuilder);
        addCustomClaims(ticket, claimSetBuilder);

        return JwtClaimsSet.of(claimSetBuilder.build().toString());
    }

    /**
     * Gives 'sub' only when a username key is configured; otherwise a ticket 'sub' entry is
     * dropped, since 'sub' is a registered name that addCustomClaims skips.
     */
    private Optional<String> username(Ticket ticket) throws TicketEncodingException {
        if (usernameTicketKey.isPresent()) {
            return Optional.of(username(ticket, usernameTicketKey.get()));
        }
        return Optional.empty();
    }

    /**
     * Both the username key and 'sub' must hold at most one value. If the key is not 'sub' and
     * both keys are present with different values, the subject is ambiguous and encoding fails;
     * equal values pass. For example, key "uid" with uid=a and sub=b throws, while uid=a and sub=a
     * yields "a".
     */
    private String username(Ticket ticket, String usernameKey) throws TicketEncodingException {
        verifyTicketValueIsNotMultiValue(ticket, usernameKey);
        verifyTicketValueIsNotMultiValue(ticket, SUBJECT_CLAIM);

        Optional<String> ticketUsername = ticket.getFirstValueForName(usernameKey);
        // Verify no conflict between the 'sub' claim in the ticket and the value found for the mapped username claim in the ticket
        Optional<String> ticketSubject = ticket.getFirstValueForName(SUBJECT_CLAIM);

        // When the username key is itself 'sub', both lookups read the same entry, so the conflict
        // check is skipped.
        if (!SUBJECT_CLAIM.equals(usernameKey) && isConflicting(ticketUsername, ticketSubject)) {
            throw new TicketEncodingException("The value for the subject claim is ambiguous, because the ticket has values for keys '" + usernameKey + "' and '" + SUBJECT_CLAIM + "'.");
        }

        String username = ticketUsername
                .orElseThrow(() -> new TicketEncodingException("The ticket has no value for the configured username ticket key '" + usernameKey + "'."));

        LOG.debug(String.format("Creating JWT ticket for username key '%s'. The username (subject in the JWT) is '%s'.", usernameKey, username));
        return username;
    }

    /**
     * Chooses where 'exp' comes from; an empty result means the token carries no expiry.
     */
    private Optional<Date> expirationTime(Ticket ticket) throws TicketEncodingException {
        if (useTicketExpiryDate) {
            TicketEncodingException.checkEmpty(ticket.getFirstValueForName(EXPIRY_CLAIM),
                    "The value for the expiry claim is ambiguous, because the ticket contains a key for the registered claim name 'exp' and also has an expiry date. Please remove this key from the ticket.");
            // Ticket expiry is on and an expiration time is configured, so the configured seconds
            // replace the ticket's own expiry date. For example, 300 gives now + 300 000 ms. With
            // useTicketExpiryDate off, only the configured seconds give an 'exp' claim.
            return expirationTime != null ? Optional.of(configuredExpiryDate())
                    : Optional.of(ticket.getExpiryDate());
        }
        // With ticket expiry off, no ticket value is consulted, and a ticket 'exp' key is neither
        // rejected nor copied, since addCustomClaims skips registered names.
        return expirationTime != null ? Optional.of(configuredExpiryDate()) : Optional.empty();
    }

    private Date configuredExpiryDate() {
        // Multiplying by 1000L makes the product long, so a large seconds value cannot overflow
        // int arithmetic; for example, 3,000,000 seconds would overflow as an int multiply.
        return new Date(timeProvider.getCurrentTime().getTime() + expirationTime * 1000L);
    }

    /**
     * A ticket 'nbf' key is rejected because this value is always generated. With a skew of 30,
     * 'nbf' lies 30 seconds before the current instant, which lets a verifier whose clock runs
     * behind accept the token at once.
     */
    private Date notBeforeTime(Ticket ticket) throws TicketEncodingException {
        TicketEncodingException.checkEmpty(ticket.getFirstValueForName(NOT_BEFORE_CLAIM),
                "The Ticket contains a key for the registered claim 'nbf', however the value for this claim is generated by the plugin");
        return Date.from(timeProvider.getCurrentInstant().minusSeconds(validNotBeforeSkew));
    }

    /**
     * Like 'nbf', 'iat' is always generated from the time provider, so a ticket 'iat' key makes
     * encoding fail.
     */
    private Date issueTime(Ticket ticket) throws TicketEncodingException {
        TicketEncodingException.checkEmpty(ticket.getFirstValueForName(ISSUED_AT_CLAIM),
                "The Ticket contains a key for the registered claim 'iat', however the value for this claim is generated by the plugin");
        return timeProvider.getCurrentTime();
    }

    /**
     * A ticket 'iss' must be single-valued; a ticket value and a configured issuer may both exist
     * only if they are equal. The ticket value is preferred, and an empty result means no 'iss'
     * claim.
     */
    private Optional<String> issuer(Ticket ticket) throws TicketEncodingException {
        verifyTicketValueIsNotMultiValue(ticket, ISSUER_CLAIM);
        Optional<String> ticketIssuer = ticket.getFirstValueForName(ISSUER_CLAIM);
        if (isConflicting(ticketIssuer, issuer)) {
            throw new TicketEncodingException("The value for the issuer claim is ambiguous, " +
                    "because it is configured, but also present in the ticket. Please remove the " +
                    "configured issuer or remove the 'iss' key from the ticket.");
        }

        return ticketIssuer.isPresent() ? ticketIssuer : issuer;
    }

    /**
     * Unlike the single-valued claims, 'aud' may hold several ticket values. They are compared
     * with the configured list as collections, ignoring order but counting repeats: ticket [x, y]
     * against configured [y, x] passes, while [x] against [x, y] throws. An empty configured list
     * never conflicts.
     */
    private Optional<List<String>> audience(Ticket ticket) throws TicketEncodingException {
        Optional<List<String>> ticketAudience = Optional.ofNullable(ticket.getValueForName(AUDIENCE_CLAIM))
                .map(kmv -> Arrays.asList(kmv.getValues()));
        if (ticketAudience.isPresent() &&
                !audience.isEmpty() && !CollectionUtils.isEqualCollection(ticketAudience.get(), audience)) {
            throw new TicketEncodingException("The value for the audience claim is ambiguous, " +
                    "because it is configured, but also present in the ticket. Please remove the " +
                    "configured audience or remove the 'aud' key from the ticket.");
        }
        // Prefers the ticket's audience; the configured list is used only when not empty, so no
        // 'aud' claim is written when neither source has values.
        return ticketAudience.isPresent() ? ticketAudience : optional(audience);
    }

    /**
     * Priority is the ticket's unique id, then its single 'jti' value, then a random UUID only
     * when enforceJwtId is set. A unique id and a 'jti' value that differ make encoding fail.
     */
    private Optional<String> jwtId(Ticket ticket) throws TicketEncodingException {
        verifyTicketValueIsNotMultiValue(ticket, JWT_ID_CLAIM);
        Optional<String> ticketUniqueId = ticket.getUniqueId();
        Optional<String> ticketJwtId = ticket.getFirstValueForName(JWT_ID_CLAIM);
        if (isConflicting(ticketUniqueId, ticketJwtId)) {
            throw new TicketEncodingException("The value for the JWT ID claim is ambiguous, " +
                    "because the ticket defines both a unique id and the key 'jti'.");
        }

        return ticketUniqueId
                .or(() -> ticketJwtId)
                .or(() -> Optional.of(UUID.randomUUID().toString()).filter(s -> enforceJwtId));
    }

    /**
     * Each configured name is written whatever the ticket holds; a missing key gives an empty
     * array rather than no claim.
     */
    private void addCustomArrayClaims(Ticket ticket, JWTClaimsSet.Builder claimSetBuilder) {
        for (String claim : claimsStoredAsArray) {
            List<String> claimValue = Optional.ofNullable(ticket.getValueForName(claim))
                    .map(kmv -> Arrays.asList(kmv.getValues()))
                    .orElse(Collections.emptyList());

            LOG.debug("Adding custom claim with key '" + claim + "' to JWT as array.");
            claimSetBuilder.claim(claim, claimValue);
        }
    }

    /**
     * Entries that are absent or whose first value is empty are skipped with an info log and give
     * no claim. Otherwise only the first value is parsed, even when several exist, and a parse
     * failure aborts the whole encoding.
     */
    private void addCustomJsonClaims(Ticket ticket, JWTClaimsSet.Builder claimSetBuilder) throws TicketEncodingException {
        for (String claim : claimsStoredAsJson) {
            KeyMultiValue kmv = ticket.getValueForName(claim);
            if (Objects.isNull(kmv)) {
                LOG.info(String.format("No value object found for key '%s' - skipping encoding.", claim));
                continue;
            }

            String firstValue = kmv.getFirstValue();
            if (StringUtils.isEmpty(firstValue)) {
                LOG.info(String.format("Empty value found for key '%s' - skipping encoding.", claim));
                continue;
            }

            int nofValues = kmv.getNumberOfValues();
            switch (nofValues) {
                case 0:
                    LOG.info(String.format("No value found for key '%s' - skipping encoding.", kmv.getKey()));
                    break;
                case 1:
                    LOG.debug("Adding custom claim with key '" + claim + "' to JWT as JSON.");
                    claimSetBuilder.claim(claim, valueToJson(kmv.getKey(), firstValue));
                    break;
                default:
                    // Extra values are logged and ignored; only the first value becomes the claim.
                    LOG.info(String.format("Too many values found for key '%s' (expected 1, received %d) - using first value to encode as JSON.", kmv.getKey(), nofValues));
                    claimSetBuilder.claim(claim, valueToJson(kmv.getKey(), firstValue));
                    break;
            }
        }
    }

    /**
     * The literal text "null" maps to a Java null value instead of going through the JSON parser.
     * Any other text must parse, or a TicketEncodingException names the key; the value itself
     * appears only in the debug log.
     */
    private static Object valueToJson(String key, String value) throws TicketEncodingException {
        //special handling for json "null"
        if ("null".equals(value)) {
            return null;
        }

        Optional<Object> json = JsonCoding.tryFromJsonToObject(value);
        if (json.isEmpty()) {
            LOG.debug(String.format("Invalid JSON for key '%s' and value '%s'", key, value));
            throw new TicketEncodingException(String.format("Invalid JSON for key '%s'", key));
        }

        return json.get();
    }

    /**
     * Copies every ticket entry not handled by a dedicated step. A single value becomes a plain
     * string and any other count becomes an array of the values, so roles=[a, b] gives an array,
     * while dept=[x] gives the string "x".
     */
    private void addCustomClaims(Ticket ticket, JWTClaimsSet.Builder claimSetBuilder) {
        for (Map.Entry<String, KeyMultiValue> entry : ticket.entrySet()) {
            String key = entry.getKey();
            if (!isSpecificallyEncodedClaim(key)) {
                KeyMultiValue kmvForName = entry.getValue();
                Object values = kmvForName.getNumberOfValues() == 1 ? kmvForName.getFirstValue() : kmvForName.getValues();
                LOG.debug("Adding custom claim with key '" + key + "' to JWT");
                claimSetBuilder.claim(key, values);
            }
        }
    }

    /**
     * Ticket keys matching any of these four tests are left to their dedicated steps and never
     * copied as plain claims.
     */
    private boolean isSpecificallyEncodedClaim(String key) {
        return isKeyARegisteredClaim(key) || isUsernameKeyOrUniqueIdKey(key) || isCustomArrayClaim(key) || isCustomJsonClaim(key);
    }

    /**
     * Uses the Nimbus list of registered claim names, which includes the seven names declared as
     * constants above.
     */
    private static boolean isKeyARegisteredClaim(String ticketKey) {
        return JWTClaimsSet.getRegisteredNames().contains(ticketKey);
    }

    /**
     * "uniqueId" is always excluded, and the configured username key is excluded too, so its value
     * appears only as 'sub'.
     */
    private boolean isUsernameKeyOrUniqueIdKey(String ticketKey) {
        return usernameTicketKey.map(t -> Arrays.asList(t, "uniqueId").contains(ticketKey))
                .orElse("uniqueId".equals(ticketKey));
    }

    private boolean isCustomArrayClaim(String claim) {
        return claimsStoredAsArray.contains(claim);
    }

    private boolean isCustomJsonClaim(String claim) {
        return claimsStoredAsJson.contains(claim);
    }

    /**
     * A key absent from the ticket counts as zero values and passes; only two or more values
     * throw.
     */
    private static void verifyTicketValueIsNotMultiValue(Ticket ticket, String ticketKey) throws TicketEncodingException {
        if (Optional.ofNullable(ticket.getValueForName(ticketKey))
                .map(KeyMultiValue::getNumberOfValues)
                .orElse(0) > 1) {
            throw new TicketEncodingException("There are multiple values in the ticket for key '" + ticketKey + "' which is not allowed.");
        }
    }

    // One Optional must be unset or both must be equal
    private static boolean isConflicting(Optional<String> val1, Optional<String> val2) {
        return val1.isPresent() && val2.isPresent() && !val1.equals(val2);
    }

    /**
     * Maps an empty list to an empty Optional so that no empty 'aud' claim is written.
     */
    private static Optional<List<String>> optional(List<String> list) {
        return list.isEmpty() ? Optional.empty() : Optional.of(list);
    }

    /**
     * Copies every setting into a new builder; the static builder methods use this to seed the
     * defaults of the private constructor, so each omitted setting keeps its default.
     */
    @SuppressFBWarnings(justification = "generated code")
    public JwtTicketEncoderImplBuilder toBuilder() {
        return new JwtTicketEncoderImpl.JwtTicketEncoderImplBuilder().usernameTicketKey(this.usernameTicketKey).signer(this.signer).timeProvider(this.timeProvider).expirationTime(this.expirationTime).validNotBeforeSkew(this.validNotBeforeSkew).enforceJwtId(this.enforceJwtId).issuer(this.issuer).audience(this.audience).claimsStoredAsArray(this.claimsStoredAsArray).claimsStoredAsJson(this.claimsStoredAsJson).encrypter(this.encrypter).useTicketExpiryDate(this.useTicketExpiryDate);
    }

    /**
     * Checks every setting except expirationTime for null, since a null lifetime means none is
     * configured. The lists and Optionals are stored as given.
     */
    @SuppressFBWarnings(justification = "generated code")
    public JwtTicketEncoderImpl(@NonNull Optional<String> usernameTicketKey, @NonNull JwtSigner signer, @NonNull TimeProvider timeProvider, Integer expirationTime, @NonNull Integer validNotBeforeSkew, boolean enforceJwtId, @NonNull Optional<String> issuer, @NonNull List<String> audience, @NonNull List<String> claimsStoredAsArray, @NonNull List<String> claimsStoredAsJson, @NonNull Optional<JwtTicketEncrypter> encrypter, boolean useTicketExpiryDate) {
        if (usernameTicketKey == null) {
            throw new NullPointerException("usernameTicketKey is marked non-null but is null");
        }
        if (signer == null) {
            throw new NullPointerException("signer is marked non-null but is null");
        }
        if (timeProvider == null) {
            throw new NullPointerException("timeProvider is marked non-null but is null");
        }
        if (validNotBeforeSkew == null) {
            throw new NullPointerException("validNotBeforeSkew is marked non-null but is null");
        }
        if (issuer == null) {
            throw new NullPointerException("issuer is marked non-null but is null");
        }
        if (audience == null) {
            throw new NullPointerException("audience is marked non-null but is null");
        }
        if (claimsStoredAsArray == null) {
            throw new NullPointerException("claimsStoredAsArray is marked non-null but is null");
        }
        if (claimsStoredAsJson == null) {
            throw new NullPointerException("claimsStoredAsJson is marked non-null but is null");
        }
        if (encrypter == null) {
            throw new NullPointerException("encrypter is marked non-null but is null");
        }
        this.usernameTicketKey = usernameTicketKey;
        this.signer = signer;
        this.timeProvider = timeProvider;
        this.expirationTime = expirationTime;
        this.validNotBeforeSkew = validNotBeforeSkew;
        this.enforceJwtId = enforceJwtId;
        this.issuer = issuer;
        this.audience = audience;
        this.claimsStoredAsArray = claimsStoredAsArray;
        this.claimsStoredAsJson = claimsStoredAsJson;
        this.encrypter = encrypter;
        this.useTicketExpiryDate = useTicketExpiryDate;
    }

    /**
     * A builder made through the package-private constructor starts with null fields and false
     * flags, so useTicketExpiryDate is false there rather than true. build then fails with
     * NullPointerException for any required setting left unset.
     */
    @SuppressFBWarnings(justification = "generated code")
    public static class JwtTicketEncoderImplBuilder {
        @SuppressFBWarnings(justification = "generated code")
        private Optional<String> usernameTicketKey;
        @SuppressFBWarnings(justification = "generated code")
        private JwtSigner signer;
        @SuppressFBWarnings(justification = "generated code")
        private TimeProvider timeProvider;
        @SuppressFBWarnings(justification = "generated code")
        private Integer expirationTime;
        @SuppressFBWarnings(justification = "generated code")
        private Integer validNotBeforeSkew;
        @SuppressFBWarnings(justification = "generated code")
        private boolean enforceJwtId;
        @SuppressFBWarnings(justification = "generated code")
        private Optional<String> issuer;
        @SuppressFBWarnings(justification = "generated code")
        private List<String> audience;
        @SuppressFBWarnings(justification = "generated code")
        private List<String> claimsStoredAsArray;
        @SuppressFBWarnings(justification = "generated code")
        private List<String> claimsStoredAsJson;
        @SuppressFBWarnings(justification = "generated code")
        private Optional<JwtTicketEncrypter> encrypter;
        @SuppressFBWarnings(justification = "generated code")
        private boolean useTicketExpiryDate;

        @SuppressFBWarnings(justification = "generated code")
        JwtTicketEncoderImplBuilder() {
        }

        @SuppressFBWarnings(justification = "generated code")
        public JwtTicketEncoderImplBuilder usernameTicketKey(@NonNull Optional<String> usernameTicketKey) {
            if (usernameTicketKey == null) {
                throw new NullPointerException("usernameTicketKey is marked non-null but is null");
            }
            this.usernameTicketKey = usernameTicketKey;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public JwtTicketEncoderImplBuilder signer(@NonNull JwtSigner signer) {
            if (signer == null) {
                throw new NullPointerException("signer is marked non-null but is null");
            }
            this.signer = signer;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public JwtTicketEncoderImplBuilder timeProvider(@NonNull TimeProvider timeProvider) {
            if (timeProvider == null) {
                throw new NullPointerException("timeProvider is marked non-null but is null");
            }
            this.timeProvider = timeProvider;
            return this;
        }

        /**
         * Accepts null, which clears a configured lifetime.
         */
        @SuppressFBWarnings(justification = "generated code")
        public JwtTicketEncoderImplBuilder expirationTime(Integer expirationTime) {
            this.expirationTime = expirationTime;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public JwtTicketEncoderImplBuilder validNotBeforeSkew(@NonNull Integer validNotBeforeSkew) {
            if (validNotBeforeSkew == null) {
                throw new NullPointerException("validNotBeforeSkew is marked non-null but is null");
            }
            this.validNotBeforeSkew = validNotBeforeSkew;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public JwtTicketEncoderImplBuilder enforceJwtId(boolean enforceJwtId) {
            this.enforceJwtId = enforceJwtId;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public JwtTicketEncoderImplBuilder issuer(@NonNull Optional<String> issuer) {
            if (issuer == null) {
                throw new NullPointerException("issuer is marked non-null but is null");
            }
            this.issuer = issuer;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public JwtTicketEncoderImplBuilder audience(@NonNull List<String> audience) {
            if (audience == null) {
                throw new NullPointerException("audience is marked non-null but is null");
            }
            this.audience = audience;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public JwtTicketEncoderImplBuilder claimsStoredAsArray(@NonNull List<String> claimsStoredAsArray) {
            if (claimsStoredAsArray == null) {
                throw new NullPointerException("claimsStoredAsArray is marked non-null but is null");
            }
            this.claimsStoredAsArray = claimsStoredAsArray;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public JwtTicketEncoderImplBuilder claimsStoredAsJson(@NonNull List<String> claimsStoredAsJson) {
            if (claimsStoredAsJson == null) {
                throw new NullPointerException("claimsStoredAsJson is marked non-null but is null");
            }
            this.claimsStoredAsJson = claimsStoredAsJson;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public JwtTicketEncoderImplBuilder encrypter(@NonNull Optional<JwtTicketEncrypter> encrypter) {
            if (encrypter == null) {
                throw new NullPointerException("encrypter is marked non-null but is null");
            }
            this.encrypter = encrypter;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public JwtTicketEncoderImplBuilder useTicketExpiryDate(boolean useTicketExpiryDate) {
            this.useTicketExpiryDate = useTicketExpiryDate;
            return this;
        }

        /**
         * Passes the collected settings to the public constructor, which repeats the null checks,
         * so build fails when a required setting was never set.
         */
        @SuppressFBWarnings(justification = "generated code")
        public JwtTicketEncoderImpl build() {
            return new JwtTicketEncoderImpl(usernameTicketKey, signer, timeProvider, expirationTime, validNotBeforeSkew, enforceJwtId, issuer, audience, claimsStoredAsArray, claimsStoredAsJson, encrypter, useTicketExpiryDate);
        }

        /**
         * Includes the string forms of the signer, time provider and encrypter as they are.
         */
        @Override
        @SuppressFBWarnings(justification = "generated code")
        public String toString() {
            return "JwtTicketEncoderImpl.JwtTicketEncoderImplBuilder(usernameTicketKey=" + this.usernameTicketKey + ", signer=" + this.signer + ", timeProvider=" + this.timeProvider + ", expirationTime=" + this.expirationTime + ", validNotBeforeSkew=" + this.validNotBeforeSkew + ", enforceJwtId=" + this.enforceJwtId + ", issuer=" + this.issuer + ", audience=" + this.audience + ", claimsStoredAsArray=" + this.claimsStoredAsArray + ", claimsStoredAsJson=" + this.claimsStoredAsJson + ", encrypter=" + this.encrypter + ", useTicketExpiryDate=" + this.useTicketExpiryDate + ")";
        }
    }
}
