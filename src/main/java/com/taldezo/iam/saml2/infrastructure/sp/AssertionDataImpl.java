/*
 * Wraps an already-parsed SAML assertion together with the identifiers stored beside it in a
 * response map, and exposes the NameID username, entity ids, relay state, InResponseTo and
 * attributes. fromResponseMap is the only way to create an instance because the builder is
 * private, and Lombok null checks make a missing Assertion, NameID or entity id fail at build
 * time. Attributes are not stored but recomputed from the assertion on each call.
 */
package com.taldezo.iam.saml2.infrastructure.sp;

import static java.util.Optional.ofNullable;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.saml2.domain.model.Saml2RelayState;
import com.taldezo.iam.saml2.domain.model.idp.Saml2IdpEntityId;
import com.taldezo.iam.saml2.domain.model.sp.Saml2Attributes;
import com.taldezo.iam.saml2.domain.model.sp.Saml2InResponseTo;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpEntityId;
import com.sun.identity.saml2.assertion.Assertion;
import com.sun.identity.saml2.assertion.Attribute;
import com.sun.identity.saml2.assertion.AttributeStatement;
import com.sun.identity.saml2.assertion.NameID;
import com.sun.identity.saml2.protocol.Response;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Value;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Value object holding assertion data.
 * See {@link com.sun.identity.saml2.assertion.Assertion} for the SAML standard definitions.
 */
@Value
@Builder(access = AccessLevel.PRIVATE)
public class AssertionDataImpl implements AssertionData {

	@NonNull
	@Getter(AccessLevel.NONE)
	Assertion assertion;

	@NonNull
	@Getter(AccessLevel.NONE)
	NameID nameID;

	@NonNull
	Saml2IdpEntityId idpEntityId;

	@NonNull
	Saml2SpEntityId spEntityId;

	@NonNull
	Optional<Saml2RelayState> relayState;

	@NonNull
	Optional<Saml2InResponseTo> inResponseTo;

	/**
	 * Values are cast to their expected types, so a wrong type under a key throws
	 * ClassCastException. A null RelayState becomes an empty Optional, and a null, empty or
	 * whitespace-only InResponseTo is also treated as absent.
	 */
	public static AssertionData fromResponseMap(Map<?, ?> responseMap) {
		return AssertionDataImpl.builder()
				.assertion((Assertion) responseMap.get("Assertion"))
				.nameID((NameID) responseMap.get("NameID"))
				.idpEntityId(Saml2IdpEntityId.idpEntityId((String) responseMap.get("idpEntityID")))
				.spEntityId(Saml2SpEntityId.spEntityId((String) responseMap.get("spEntityID")))
				.relayState(ofNullable((String) responseMap.get("RelayState")).map(Saml2RelayState::relayState))
				.inResponseTo(ofNullable(response(responseMap).getInResponseTo())
						.filter(StringUtils::isNotBlank)
						.map(Saml2InResponseTo::new))
				.build();
	}

	private static Response response(Map<?, ?> responseMap) {
		return (Response) responseMap.get("Response");
	}


	@Override
	public Saml2Attributes getAttributes() {
		// Attributes sharing a name are merged in encounter order: "role" with values ["a"] and
		// then ["b"] maps to ["a", "b"].
		Collector<Attribute, ?, Map<String, List<String>>> collector = Collectors.toMap(Attribute::getName,
				Attribute::getAttributeValueString,
				(first, second) -> Stream.concat(first.stream(), second.stream()).toList());

		// Null statement or attribute lists count as empty, and attributes without values are
		// skipped, so a name whose every occurrence is empty is absent from the map.
		Map<String, List<String>> collected =
				extractAttributeStatements()
						.flatMap(stmt -> streamOfNullable(stmt.getAttribute()))
						.filter(attr -> CollectionUtils.isNotEmpty(attr.getAttributeValueString()))
						.collect(collector);
		return new Saml2Attributes(collected);
	}

	@SuppressWarnings("squid:S00112")
	@Override
	public ProvidedUsername getProvidedUsernameFromNameID() {
		// Null, empty and whitespace-only values all count as blank here.
		if (StringUtils.isBlank(nameID.getValue())) {
			throw new ViolationException("Failed to extract user ID from NameID element in Assertion; NameID was empty.");
		}
		return ProvidedUsername.providedUsernameOf(nameID.getValue());
	}

	private Stream<AttributeStatement> extractAttributeStatements() {
		return streamOfNullable(assertion.getAttributeStatements());
	}

	/**
	 * Lets callers treat a null collection from the SAML library as an empty stream.
	 */
	private static <T> Stream<T> streamOfNullable(Collection<T> collection) {
		if (collection == null) {
			return Stream.empty();
		} else {
			return collection.stream();
		}
	}
}
