/*
 * Turns the set of users known to a device into a compact encrypted JWT string and back. serialize
 * puts each user id, with its created and renewed times in epoch seconds, under the "users" claim
 * and encrypts the token directly with the configured symmetric key using AES-256-GCM. deserialize
 * reverses this as a chain of Result steps: parse, check the "typ" header, check the algorithm,
 * decrypt, map to users. The first failing step ends the chain as a
 * LoginFromNewDeviceParsingFailure, and nothing is thrown. The key is read from settings on every
 * call, so a token can only be read back while the same key is configured.
 */
package com.taldezo.iam.flow.shared.infrastructure.service.newdevice;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.collection.Pair;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.flow.shared.domain.model.newdevice.LoginFromNewDeviceCreatedAt;
import com.taldezo.iam.flow.shared.domain.model.newdevice.LoginFromNewDeviceEncryptionKey;
import com.taldezo.iam.flow.shared.domain.model.newdevice.LoginFromNewDeviceKnownUsers;
import com.taldezo.iam.flow.shared.domain.model.newdevice.LoginFromNewDeviceRenewedAt;
import com.taldezo.iam.flow.shared.domain.model.newdevice.LoginFromNewDeviceSettings;
import com.taldezo.iam.flow.shared.domain.model.newdevice.LoginFromNewDeviceUser;
import com.taldezo.iam.flow.shared.domain.model.newdevice.LoginFromNewDeviceUserInfo;
import com.taldezo.iam.flow.shared.infrastructure.service.newdevice.LoginFromNewDeviceParsingFailure.FailureType;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.util.DateUtils;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import static com.taldezo.iam.base.misc.log.LogUtil.logSafeQuote;
import static com.taldezo.iam.base.misc.log.LogUtil.quote;
import static com.nimbusds.jose.util.JSONObjectUtils.getLong;

@SuppressWarnings("javadoc")
public class LoginFromNewDeviceKnownUsersSerializer {

    // we only support symmetric key encryption
    static final JWEAlgorithm DEFAULT_ALGORITHM = JWEAlgorithm.DIR;
    /**
     * With "dir", the key bytes are used as the content key, so A256GCM needs a key of exactly 32
     * bytes; any other length makes the Nimbus encrypter or decrypter throw a JOSEException.
     */
    static final EncryptionMethod ENCRYPTION_METHOD = EncryptionMethod.A256GCM;

    static final String JWT_CLAIM_USERS = "users";

    /**
     * Keys inside each user's JSON object. Both hold whole epoch seconds as numbers.
     */
    static final String JSON_KEY_CREATED_AT = "created";
    static final String JSON_KEY_RENEWED_AT = "renewed";

    /**
     * Resolved on every serialize and deserialize call, so a key change applies to the next call.
     */
    private final Provider<LoginFromNewDeviceSettings> settings;

    @Inject
    public LoginFromNewDeviceKnownUsersSerializer(Provider<LoginFromNewDeviceSettings> settings) {
        this.settings = settings;
    }

    /**
     * Example payload for one user created at second 100 and renewed at second 160: {"users":
     * {"u1": {"created": 100, "renewed": 160}}}, which is then encrypted.
     */
    public String serialize(LoginFromNewDeviceKnownUsers knownUsers) {
        Map<String, Object> users = knownUsers.users().entrySet().stream()
                .map(LoginFromNewDeviceKnownUsersSerializer::toJSONSerializable)
                .collect(Collectors.toMap(Pair::getFirst, Pair::getSecond));

        // Create the claims set
        JWTClaimsSet claimsSet = new JWTClaimsSet.Builder()
                .claim(JWT_CLAIM_USERS, users)
                .build();

        // Prepare JWT with encrypted claims set
        JWEHeader header = new JWEHeader.Builder(DEFAULT_ALGORITHM, ENCRYPTION_METHOD)
                .type(JOSEObjectType.JWT)
                .build();
        // The JWT is still unencrypted here, and serialize() is only valid after encrypt has run.
        EncryptedJWT jwt = new EncryptedJWT(header, claimsSet);

        // Encrypt the JWT with the configured key
        encrypt(jwt, settings.get().encryptionKey());

        // Produces the five-part JWE compact form; with direct encryption the encrypted-key part
        // is empty.
        return jwt.serialize();
    }

    /**
     * Checking "typ" and "alg" before decrypting rejects tokens of another kind without attempting
     * decryption with the configured key.
     */
    public Result<LoginFromNewDeviceKnownUsers, LoginFromNewDeviceParsingFailure> deserialize(String rawJwt) {
        return parseEncryptedJwt(rawJwt)
                .flatMap(LoginFromNewDeviceKnownUsersSerializer::checkHeader)
                .flatMap(LoginFromNewDeviceKnownUsersSerializer::checkAlgorithm)
                .flatMap((jwt) -> decrypt(settings.get().encryptionKey(), jwt))
                .flatMap(LoginFromNewDeviceKnownUsersSerializer::mapToUsers);
    }

    private static Pair<String, Map<String, Object>> toJSONSerializable(Map.Entry<UserId,
            LoginFromNewDeviceUserInfo> user) {

        Map<String, Object> userInfo = new HashMap<>();

        // Only whole seconds are kept, so after a round trip the instants lose any sub-second
        // part.
        userInfo.put(JSON_KEY_CREATED_AT, user.getValue().createdAt().instant().getEpochSecond());
        userInfo.put(JSON_KEY_RENEWED_AT, user.getValue().renewedAt().instant().getEpochSecond());

        return Pair.pair(user.getKey().getValue(), userInfo);
    }

    /**
     * Unlike the deserialize path, a failure here is thrown as an unchecked FailureException, so a
     * key of the wrong length makes serialize throw.
     */
    private static void encrypt(EncryptedJWT encryptedJWT, LoginFromNewDeviceEncryptionKey key) {
        try {
            var encrypter = new DirectEncrypter(key.bytes());

            encryptedJWT.encrypt(encrypter);
        } catch (JOSEException e) {
            throw new FailureException(e);
        }
    }

    private static Result<EncryptedJWT, LoginFromNewDeviceParsingFailure> parseEncryptedJwt(String jwt) {
        try {
            EncryptedJWT parsedJWT = EncryptedJWT.parse(jwt);

            return Result.result(parsedJWT);
        } catch (ParseException e) {
            // The failure reason carries the input passed through logSafeQuote and the parser
            // exception text.
            return Result.failure(LoginFromNewDeviceParsingFailure.of(FailureType.BAD_JWT, logSafeQuote(jwt), e));
        }
    }

    private static Result<EncryptedJWT, LoginFromNewDeviceParsingFailure> checkHeader(EncryptedJWT jwt) {
        JWEHeader jwtHeader = jwt.getHeader();

        // The "typ" header must equal JWT exactly; a token with no "typ" gets null here and fails
        // as well.
        if (!JOSEObjectType.JWT.equals(jwtHeader.getType())) {
            String reason = String.format("was %s ; expected %s",
                    quote(jwtHeader.getType()), quote(JOSEObjectType.JWT));

            return Result.failure(LoginFromNewDeviceParsingFailure
                    .of(FailureType.WRONG_TYPE_HEADER, reason));
        }

        return Result.result(jwt);
    }

    private static Result<EncryptedJWT, LoginFromNewDeviceParsingFailure> checkAlgorithm(EncryptedJWT encryptedJWT) {
        JWEAlgorithm algorithmFromJWT = encryptedJWT.getHeader().getAlgorithm();

        // Only "dir" passes, so tokens using any key-wrapping algorithm are rejected before
        // decryption.
        if (!algorithmFromJWT.equals(DEFAULT_ALGORITHM)) {
            String reason = String.format("was %s ; expected %s",
                    quote(algorithmFromJWT.getName()), quote(DEFAULT_ALGORITHM));

            return Result.failure(LoginFromNewDeviceParsingFailure
                    .of(FailureType.WRONG_ENCRYPTION_ALGORITHM, reason));
        }

        return Result.result(encryptedJWT);
    }

    private static Result<EncryptedJWT, LoginFromNewDeviceParsingFailure> decrypt(LoginFromNewDeviceEncryptionKey encryptionKey,
                                                                                 EncryptedJWT encryptedJWT) {
        try {
            // A wrong key makes the GCM authentication check fail with a JOSEException. The fixed
            // reason text replaces the exception, so its details are not kept in the failure.
            var decrypter = new DirectDecrypter(encryptionKey.bytes());
            encryptedJWT.decrypt(decrypter);
            return Result.result(encryptedJWT);
        } catch (JOSEException e) {
            String reason = "JWT might have been encrypted using a different key.";
            return Result.failure(LoginFromNewDeviceParsingFailure
                    .of(FailureType.DECRYPTION_ERROR, reason));
        }
    }

    /**
     * Each of the three failure points below yields MAPPING_ERROR: an unreadable claims set, a
     * "users" claim that is not a JSON object, and a user entry that cannot be mapped.
     */
    private static Result<LoginFromNewDeviceKnownUsers,
            LoginFromNewDeviceParsingFailure> mapToUsers(EncryptedJWT encryptedJwt) {

        //get claimset
        JWTClaimsSet jwtClaimsSet;
        try {
            jwtClaimsSet = encryptedJwt.getJWTClaimsSet();
        } catch (ParseException e) {
            return Result.failure(LoginFromNewDeviceParsingFailure
                    .of(FailureType.MAPPING_ERROR, e));
        }

        Map<String, Object> usersClaim;
        try {
            // Returns null when the claim is absent, which the next check handles, and throws
            // ParseException when the claim is present but not a JSON object.
            usersClaim = jwtClaimsSet.getJSONObjectClaim(JWT_CLAIM_USERS);
        } catch (ParseException e) {
            return Result.failure(LoginFromNewDeviceParsingFailure
                    .of(FailureType.MAPPING_ERROR, e));
        }

        if (usersClaim == null) {
            return Result.failure(LoginFromNewDeviceParsingFailure
                    .of(FailureType.MAPPING_ERROR, String
                            .format("No claim %s in claim set", quote(JWT_CLAIM_USERS))));
        }

        LoginFromNewDeviceKnownUsers parsedUsers;
        try {
            // mapToUser runs inside the stream within this try, so the ViolationException it
            // throws on a bad entry is caught here too. One bad user fails the whole token instead
            // of being skipped.
            parsedUsers = LoginFromNewDeviceKnownUsers
                    .ofListOnOverflowDropOldest(usersClaim.keySet().stream()
                            .map((userId) -> mapToUser(userId, usersClaim))
                            .toList());
        } catch (ViolationException e) {
            return Result.failure(LoginFromNewDeviceParsingFailure
                    .of(FailureType.MAPPING_ERROR, e));
        }

        return Result.result(parsedUsers);
    }

    /**
     * A ParseException, for example a "created" or "renewed" value that is missing or not a
     * number, is wrapped in the unchecked ViolationException so it can leave the stream lambda and
     * be caught in mapToUsers.
     */
    private static LoginFromNewDeviceUser mapToUser(String userKey,
                                                    Map<String, Object> usersClaim) {
        final UserId userId = UserId.userId(userKey);
        final LoginFromNewDeviceCreatedAt createdAt;
        final LoginFromNewDeviceRenewedAt renewedAt;

        try {

            Map<String, Object> userInfos = JSONObjectUtils.getJSONObject(usersClaim, userKey);

            createdAt = new LoginFromNewDeviceCreatedAt(DateUtils
                    .fromSecondsSinceEpoch(getLong(userInfos, JSON_KEY_CREATED_AT)).toInstant());
            renewedAt = new LoginFromNewDeviceRenewedAt(DateUtils
                    .fromSecondsSinceEpoch(getLong(userInfos, JSON_KEY_RENEWED_AT)).toInstant());
        } catch (ParseException e) {
            throw new ViolationException(e);
        }

        return LoginFromNewDeviceUser.of(userId, createdAt, renewedAt);
    }
}
