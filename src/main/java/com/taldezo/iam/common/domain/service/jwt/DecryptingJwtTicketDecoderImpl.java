/*
 * Decrypts and verifies JWT ticket strings by delegating to a JwtTicketDecoderImpl that is given a
 * decrypter. The Lombok builder on the constructor collects the claim rules: mandatory flags,
 * ticket keys, allowed issuers and audiences, and the not-before skew. The constructor forwards
 * each rule unchanged to the inner decoder's builder. The static builder(JwtKeys) prefills all of
 * these from DefaultSecureJwtConfig, HMAC verification and direct AES decryption, and decode only
 * forwards.
 */
package com.taldezo.iam.common.domain.service.jwt;

import com.taldezo.iam.base.misc.time.RealTimeProvider;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.domain.model.jwt.JwtKeys;
import com.taldezo.iam.common.domain.service.jwt.encryption.JwtTicketDecrypter;
import com.taldezo.iam.common.domain.service.jwt.encryption.JwtTicketDirectAesEncrypterDecrypter;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignatureVerifier;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSignatureVerifierImpl;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;

import jakarta.annotation.Nullable;

import lombok.Builder;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public final class DecryptingJwtTicketDecoderImpl implements DecryptingJwtTicketDecoder {

	/**
	 * Built once in the constructor and never replaced, so every decode call shares the same
	 * configuration.
	 */
	private final JwtTicketDecoderImpl decoder;

	/**
	 * Lombok generates DecryptingJwtTicketDecoderImplBuilder from this constructor. The static
	 * builder(JwtKeys) returns one already filled in, and callers may override any setting before
	 * build().
	 */
	@Builder
	public DecryptingJwtTicketDecoderImpl( String usernameTicketKey,
	                                       Boolean notBeforeIsMandatory,
	                                       Integer validNotBeforeSkew,
	                                       Optional<String> notBeforeTicketKey,
	                                       Boolean issuedAtIsMandatory,
	                                       Optional<String> issuedAtTicketKey,
	                                       Boolean issuerIsMandatory,
	                                       List<String> allowedIssuers,
	                                       Optional<String> issuerTicketKey,
	                                       Boolean audienceIsMandatory,
	                                       List<String> allowedAudiences,
	                                       Optional<String> audienceTicketKey,
	                                       Boolean jwtIdIsMandatory,
	                                       Optional<String> jwtIdTicketKey,
	                                       JwtSignatureVerifier signatureVerifier,
	                                       JwtTicketDecrypter decrypter,
	                                       TimeProvider timeProvider,
	                                       boolean expirationTimeIsMandatory,
	                                       boolean isSubjectMandatory ) {
		// The username key, signature verifier and time provider are required arguments of the
		// inner builder. Every other setting is applied fluently afterwards.
		decoder = JwtTicketDecoderImpl.builder( usernameTicketKey, signatureVerifier, timeProvider )
				.notBeforeIsMandatory( notBeforeIsMandatory )
				.issuedAtIsMandatory( issuedAtIsMandatory )
				.issuerIsMandatory( issuerIsMandatory )
				.audienceIsMandatory( audienceIsMandatory )
				.jwtIdIsMandatory( jwtIdIsMandatory )
				.validNotBeforeSkew( validNotBeforeSkew )
				.notBeforeTicketKey( notBeforeTicketKey )
				.issuedAtTicketKey( issuedAtTicketKey )
				.allowedIssuers( allowedIssuers )
				.issuerTicketKey( issuerTicketKey )
				.allowedAudiences( allowedAudiences )
				.audienceTicketKey( audienceTicketKey )
				.jwtIdTicketKey( jwtIdTicketKey )
				.decrypter( Optional.of( decrypter ) )
				.expirationTimeIsMandatory( expirationTimeIsMandatory )
				.isSubjectMandatory( isSubjectMandatory )
				.build();
	}

	public static DecryptingJwtTicketDecoderImplBuilder builder( JwtKeys jwtKeys ) {
		// With these defaults, not-before, issued-at, issuer, expiration and subject are
		// mandatory, while audience and JWT id are optional. The HMAC key and encryption key both
		// come from the given JwtKeys, and time comes from the real clock. Issuer and audience
		// lists start empty and the custom ticket keys start unset.
		return new DecryptingJwtTicketDecoderImplBuilder()
				.usernameTicketKey( DefaultSecureJwtConfig.USERID_KEY )
				.signatureVerifier( JwtSignatureVerifierImpl.builder()
				                            .hmacAlgorithm( DefaultSecureJwtConfig.DEFAULT_HMAC_ALGORITHM )
				                            .hmacKey( jwtKeys.hmacKey() )
				                            .build() )
				.decrypter( JwtTicketDirectAesEncrypterDecrypter.createDefaultEncryptorDecryptor( jwtKeys.encryptionKey() ) )
				.timeProvider( new RealTimeProvider() )
				.notBeforeIsMandatory( true )
				.issuedAtIsMandatory( true )
				.issuerIsMandatory( true )
				.audienceIsMandatory( false )
				.jwtIdIsMandatory( false )
				.expirationTimeIsMandatory( true )
				.isSubjectMandatory( true )
				.validNotBeforeSkew( DefaultSecureJwtConfig.SKEW )
				.notBeforeTicketKey( Optional.empty() )
				.issuedAtTicketKey( Optional.empty() )
				.allowedIssuers( Collections.emptyList() )
				.issuerTicketKey( Optional.empty() )
				.allowedAudiences( Collections.emptyList() )
				.audienceTicketKey( Optional.empty() )
				.jwtIdTicketKey( Optional.empty() );
	}

	@Override
	public Ticket decode( String ticketString, @Nullable String urlEncodingScheme ) throws TicketEncodingException {
		// The encoding scheme may be null and is passed through as is.
		return decoder.decode( ticketString, urlEncodingScheme );
	}
}
