/*
 * Packs a user id, an expiry date, the current configuration context and extra string values into
 * an encrypted JWT, and restores them later. create builds a Ticket through toTicket and encodes
 * it with the injected encoder. verify decodes with the decoder, then fromTicket rebuilds the
 * content and rejects tickets stamped with a different configuration context. Encoding or decoding
 * failures are logged and yield an empty Optional, but a context mismatch throws FailureException
 * out of verify.
 */
package com.taldezo.iam.common.domain.service.externalization;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.domain.model.auth.ExternalizationContext;
import com.taldezo.iam.common.domain.service.jwt.DecryptingJwtTicketDecoder;
import com.taldezo.iam.common.domain.service.jwt.EncryptingJwtTicketEncoder;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

public class ExternalizationService {

	private static final ELogger LOG = ELoggerFactory.getLogger( ExternalizationService.class );

	/**
	 * The same charset name goes to both encode and decode, so the URL encoding of the JWT string
	 * matches in both directions.
	 */
	private static final String ENCODING_SCHEME = StandardCharsets.UTF_8.name();

	/**
	 * Has the same value as DefaultSecureJwtConfig.USERID_KEY, which
	 * DecryptingJwtTicketDecoderImpl.builder uses as its username ticket key.
	 */
	public static final String USERID_KEY = "username";

	/**
	 * This key's value will be used to validate the restored configuration context is correct.
	 */
	public static final String CONFIGURATION_CONTEXT_KEY = "configuration-context";

	private EncryptingJwtTicketEncoder encoder;
	private DecryptingJwtTicketDecoder decoder;
	/**
	 * Held as a Provider so the context is resolved on each call. toTicket and fromTicket both
	 * call get() at the moment they run, not at construction.
	 */
	private Provider<ConfigurationContext> configurationContext;

	@Builder
	@Inject
	public ExternalizationService( EncryptingJwtTicketEncoder encoder,
	                               DecryptingJwtTicketDecoder decoder,
	                               Provider<ConfigurationContext> configurationContext ) {
		this.encoder = encoder;
		this.decoder = decoder;
		this.configurationContext = configurationContext;
	}

	public Optional<ExternalizationContext> create( ExternalizationContext.ExternalizationContextContent content ) {
		Ticket ticket = toTicket( content );
		try {
			String jwt = encoder.encode( ticket, ENCODING_SCHEME );
			LOG.debug( "created encrypted JWT ticket for externalization." );
			return Optional.of( ExternalizationContext.builder().jwt( jwt ).build() );
		} catch ( TicketEncodingException e ) {
			// A failed encoding is not propagated. The caller only sees an empty Optional.
			LOG.debug( "failed to create and encode JWT ticket for externalization", e );
			return Optional.empty();
		}
	}

	private Ticket toTicket( ExternalizationContext.ExternalizationContextContent content ) {
		Ticket ticket = new Ticket();
		// The expiration date is required here, because calling toInstant on a null date would
		// throw.
		ticket.setExpiryDate( content.getExpirationDate().toInstant() );

		ticket.addKeyMultiValue( new KeyMultiValue( USERID_KEY, content.getUserId() ) );
		// The context is stored as its toString() form. fromTicket parses it back with
		// ConfigurationContext.configurationContext, so those two must round-trip for the later
		// equals check to succeed.
		ticket.addKeyMultiValue( new KeyMultiValue( CONFIGURATION_CONTEXT_KEY, configurationContext.get().toString() ) );

		// Caller-supplied values are added after the two reserved keys, each as a single-value
		// entry.
		for ( Map.Entry<String, String> entry : content.getValues().entrySet() ) {
			ticket.addKeyMultiValue( new KeyMultiValue( entry.getKey(), entry.getValue() ) );
		}

		return ticket;
	}

	public Optional<ExternalizationContext.ExternalizationContextContent> verify( ExternalizationContext context ) {
		try {
			Ticket ticket = decoder.decode( context.getJwt(), ENCODING_SCHEME );
			LOG.debug( "verified JWT ticket from externalization." );
			ExternalizationContext.ExternalizationContextContent content = fromTicket( ticket );
			return Optional.of( content );
		} catch ( TicketEncodingException e ) {
			// Logged at info with only the exception message, unlike create, which logs the full
			// exception at debug.
			LOG.info( "failed to verify and decode JWT ticket from externalization: " + e.getMessage() );
			return Optional.empty();
		}
	}

	private ExternalizationContext.ExternalizationContextContent fromTicket( Ticket ticket ) {
		ExternalizationContext.ExternalizationContextContent.ExternalizationContextContentBuilder contentBuilder = ExternalizationContext.ExternalizationContextContent.builder();

		// The configuration context is checked before anything else is read. A ticket made under
		// another context therefore aborts the restore before any user data is copied out.
		ConfigurationContext storedContext = ConfigurationContext.configurationContext( ticket.getFirstValueForName( CONFIGURATION_CONTEXT_KEY ).get() );
		if ( !configurationContextMatches( storedContext ) ) {
			throw new FailureException( String.format(
					"Stored configuration context '%s' does not match current configuration context '%s'. Aborting externalization context restore.",
					storedContext,
					configurationContext.get().getIdentifier() ) );
		}

		contentBuilder.userId( ticket.getFirstValueForName( USERID_KEY ).get() );
		contentBuilder.expirationDate( ticket.getExpiryDate() );
		// Only the first value of each multi-value entry is carried into the rebuilt content.
		for ( Map.Entry<String, KeyMultiValue> entry : ticket.entrySet() ) {
			contentBuilder.value( entry.getKey(), entry.getValue().getFirstValue() );
		}
		return contentBuilder.build();
	}

	private boolean configurationContextMatches( ConfigurationContext storedContext ) {
		// Compares by ConfigurationContext.equals against the context current at verification
		// time. The error message above reports the current side by its identifier.
		return configurationContext.get().equals( storedContext );
	}
}
