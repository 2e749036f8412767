/*
 * Holds a FIDO challenge as a byte sequence plus an optional nonce that is kept only for logging.
 * Instances are built from raw bytes or from base64url text, which is decoded to bytes first.
 * mapify stores the challenge as base64url and adds the nonce only when present. demapify reads
 * those entries back through the string factory, so a stored challenge goes base64url to bytes to
 * base64url. toString always returns a fixed mask, so string concatenation never exposes the
 * challenge.
 */
package com.taldezo.iam.factor.domain.model.fido;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.api.domain.model.binary.ByteSequence;
import com.taldezo.iam.fido.api.domain.model.FidoBinaryValue;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

/**
 * Equality covers both the challenge bytes and the nonce, so two challenges with identical bytes
 * but different nonces are not equal.
 */
@EqualsAndHashCode
public final class FidoChallenge implements FidoBinaryValue, Mapifiable {

    /**
     * Returned by toString in place of the challenge value, so printing or logging an instance
     * shows only this text.
     */
    public static final String CHALLENGE_FOR_TO_STRING = "***(challenge)***";

    private static final String CHALLENGE_KEY = "challenge";
    private static final String NONCE_KEY = "nonce";

    @NonNull
    private final ByteSequence challenge;

    @Getter
    private final Optional<String> nonce;

    private FidoChallenge(final byte @NonNull [] challenge, final Optional<String> nonce) {
        this.challenge = ByteSequence.byteSequence(challenge);
        this.nonce = nonce;
    }

    public static FidoChallenge challenge(final byte[] challenge){
        return new FidoChallenge(challenge, Optional.empty());
    }

    public static FidoChallenge challenge(final byte[] challenge, Optional<String> nonceForLogging){
        return new FidoChallenge(challenge, nonceForLogging);
    }

    public static FidoChallenge challenge(final String challenge){
        // The string is decoded as base64url; if decoding yields an empty Optional, orElseThrow
        // raises NoSuchElementException instead of creating an empty challenge.
        return new FidoChallenge(ByteSequence.fromBase64Url(challenge).orElseThrow().bytes(), Optional.empty());
    }

    public static FidoChallenge challenge(final String challenge, Optional<String> nonceForLogging){
        return new FidoChallenge(ByteSequence.fromBase64Url(challenge).orElseThrow().bytes(), nonceForLogging);
    }

    public String base64Url() {
        return challenge.base64Url();
    }

    @SuppressWarnings({"TsDeclareReturnTypeInspection"})
    @Override
    public String toString(){
        return CHALLENGE_FOR_TO_STRING;
    }

    @Override
    public byte[] bytes() {
        return challenge.bytes();
    }

    /**
     * The key names here must match those read in demapify, since data stored under other keys
     * would not be found on the way back.
     */
    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
            .put(CHALLENGE_KEY, challenge.base64Url())
            .putIfPresent(NONCE_KEY, nonce)
            .build();
    }

    public static FidoChallenge demapify(MapifiedValues values) {
        // The nonce is read as an Optional, so stored values without a nonce entry come back with
        // an empty nonce; the challenge entry is cast to String and decoded as base64url.
        return challenge((String) values.get(CHALLENGE_KEY), values.getOptional(NONCE_KEY));
    }

}
