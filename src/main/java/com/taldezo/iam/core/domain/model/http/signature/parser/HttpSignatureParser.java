/*
 * Parses the Signature request header into an HttpSignature. Apache HttpCore's
 * BasicHeaderValueParser splits the comma-separated name=value pairs. keyId and signature are then
 * required and must not be blank, and signature is base64-decoded. The optional headers list is
 * split on single spaces and checked by HttpSignatureHeaders, and an algorithm is set only when
 * one is given. Every rejection is logged at info level and returns empty instead of throwing.
 */
package com.taldezo.iam.core.domain.model.http.signature.parser;

import com.taldezo.iam.base.misc.util.Base64Util;
import com.taldezo.iam.core.domain.model.http.signature.HttpSignature;
import com.taldezo.iam.core.domain.model.http.signature.HttpSignatureAlgorithm;
import com.taldezo.iam.core.domain.model.http.signature.HttpSignatureHeaders;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.base.Splitter;

import java.util.List;
import java.util.Optional;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.core5.http.HeaderElement;
import org.apache.hc.core5.http.message.BasicHeaderValueParser;
import org.apache.hc.core5.http.message.ParserCursor;

@RequiredArgsConstructor
public final class HttpSignatureParser {

	private static final ELogger LOG = ELoggerFactory.getLogger( HttpSignatureParser.class );

	private static final String SIGNATURE_HEADER = "Signature";
	private static final String KEY_ID_PARAMETER = "keyId";
	private static final String SIGNATURE_PARAMETER = "signature";
	private static final String ALGORITHM_PARAMETER = "algorithm";
	private static final String HEADERS_PARAMETER = "headers";
	private static final char HEADERS_VALUE_SEPARATOR = ' ';

	@NonNull
	private final List<String> signatureHeaders;

	/**
	 * Parses the http signature.
	 */
	public Optional<HttpSignature> parseFromSignatureHeader() {
		// The list holds every Signature header value of the request. Zero headers and repeated
		// headers are both rejected rather than picking one.
		if ( signatureHeaders.size() != 1 ) {
			LOG.info( "\"" + SIGNATURE_HEADER + "\" header not present or ambiguous." );
			return Optional.empty();
		}

		String signature = signatureHeaders.getFirst();
		if ( StringUtils.isBlank( signature ) ) {
			LOG.info( "\"" + SIGNATURE_HEADER + "\" header empty" );
			return Optional.empty();
		}

		return parse( signature );
	}

	private static Optional<HttpSignature> parse( String signature ) {
		ParserCursor cursor = new ParserCursor( 0, signature.length() );
		// Each comma-separated item becomes a HeaderElement whose name and value come from its
		// name=value pair, with quoted values unquoted by the parser.
		HeaderElement[] headerElements = new BasicHeaderValueParser().parseElements( signature, cursor );
		return parse( headerElements );
	}

	private static Optional<HttpSignature> parse( HeaderElement[] signatureParameters ) {

		Optional<String> keyIdOptional = getMandatoryParameter( signatureParameters, KEY_ID_PARAMETER );
		if ( keyIdOptional.isEmpty() ) {
			return Optional.empty();
		}

		Optional<byte[]> signatureParameter = parseSignature( signatureParameters );
		if ( signatureParameter.isEmpty() ) {
			return Optional.empty();
		}

		// The builder is created here but built only after the headers pass validation, so a later
		// failure simply discards it.
		HttpSignature.HttpSignatureBuilder builder = HttpSignature.builder( keyIdOptional.get(), signatureParameter.get() );
		Optional<List<String>> headersFromRequest = parseHeaders( signatureParameters );
		// Empty here only means a malformed headers parameter. An absent parameter arrives as an
		// empty list and parsing continues.
		if ( headersFromRequest.isEmpty() ) {
			return Optional.empty();
		}

		Optional<HttpSignatureHeaders> headers = HttpSignatureHeaders.parseHttpSignatureHeaders( headersFromRequest.get() );
		if ( headers.isEmpty() ) {
			return Optional.empty();
		}
		builder.headers( headers.get() );

		// When algorithm is absent the builder keeps whatever it already holds. A present value is
		// handed to HttpSignatureAlgorithm as it stands.
		Optional<String> algorithm = getLastValueForParameter( signatureParameters, ALGORITHM_PARAMETER );
		algorithm.ifPresent( algorithmValue -> builder.httpSignatureAlgorithm(
			  HttpSignatureAlgorithm.httpSignatureAlgorithm( algorithmValue )
		) );

		return Optional.of( builder.build() );
	}

	private static Optional<byte[]> parseSignature( HeaderElement[] signatureParameters ) {
		Optional<String> signatureParameter = getMandatoryParameter( signatureParameters, SIGNATURE_PARAMETER );
		if ( signatureParameter.isEmpty() ) {
			return Optional.empty();
		}

		try {
			byte[] signatureBytes = Base64Util.decode( signatureParameter.get() );
			return Optional.of( signatureBytes );
		} catch ( IllegalArgumentException e ) {
			LOG.info( "\"" + SIGNATURE_PARAMETER + "\" parameter does not contain base64 encoded signature" );
			return Optional.empty();
		}
	}

	private static Optional<List<String>> parseHeaders( HeaderElement[] signatureParameters ) {
		Optional<String> headersParameter = getLastValueForParameter( signatureParameters, HEADERS_PARAMETER );
		if ( headersParameter.isEmpty() ) {
			// A missing headers parameter is not an error and yields an empty list.
			return Optional.of( List.of() );
		}

		// Splitting on a single space turns a leading, trailing or doubled space into an empty
		// entry. For example, "date  host" gives [date, "", host], which is rejected below.
		List<String> headers = Splitter.on( HEADERS_VALUE_SEPARATOR ).splitToList( headersParameter.get() );
		if ( headers.contains( "" ) ) {
			LOG.info( "\"" + HEADERS_PARAMETER + "\" parameter in HTTP Signature has an invalid format" );
			return Optional.empty();
		}

		return Optional.of( headers );
	}

	private static Optional<String> getMandatoryParameter( HeaderElement[] signatureParameters, String parameterName ) {
		Optional<String> parameterValue = getLastValueForParameter( signatureParameters, parameterName );

		if ( parameterValue.isEmpty() ) {
			LOG.info( "\"" + parameterName + "\" parameter in HTTP Signature not found" );
			return Optional.empty();
		}

		// A value that is empty or only whitespace is rejected with its own message, separate from
		// a missing parameter.
		if ( parameterValue.map( StringUtils::isBlank ).orElse( Boolean.TRUE ) ) {
			LOG.info( "\"" + parameterName + "\" parameter in HTTP Signature empty" );
			return Optional.empty();
		}

		return parameterValue;
	}

	/**
	 * Every element is scanned and the last match wins, so keyId=a, keyId=b resolves to b. Names
	 * are compared case-sensitively. A valueless element yields empty, so a later keyId with no
	 * value clears an earlier keyId=a.
	 */
	private static Optional<String> getLastValueForParameter( HeaderElement[] signatureParameters, String parameterName ) {
		Optional<String> result = Optional.empty();
		for ( HeaderElement signatureParameter : signatureParameters ) {
			if ( parameterName.equals( signatureParameter.getName() ) ) {
				result = Optional.ofNullable( signatureParameter.getValue() );
			}
		}
		return result;
	}
}
