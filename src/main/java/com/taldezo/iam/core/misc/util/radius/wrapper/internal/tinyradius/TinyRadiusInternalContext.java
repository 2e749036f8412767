/*
 * Implements InternalRadiusContext on TinyRadius: it creates clients from connection settings,
 * hands initialization to TinyRadiusInitializer and builds PAP access requests. The three request
 * builders differ only in how strings become bytes, and all of them pass into
 * internalPrepareRequest. That method adds the User-Name and User-Password attributes, plus
 * optional State and NAS-Identifier attributes, then wraps the packet in TinyRadiusAccessRequest.
 */
package com.taldezo.iam.core.misc.util.radius.wrapper.internal.tinyradius;

import com.taldezo.iam.core.misc.util.radius.RadiusConnectionSettings;
import com.taldezo.iam.core.misc.util.radius.wrapper.context.InternalRadiusContext;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusAccessRequest;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusClient;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.attribute.StringAttribute;
import org.tinyradius.packet.AccessRequest;

public final class TinyRadiusInternalContext implements InternalRadiusContext {

	@Override
	public IamRadiusClient client(RadiusConnectionSettings settings) throws IOException {
		return new TinyRadiusClient(settings);
	}


	@Override
	public IamRadiusAccessRequest prepareRequest(String username, String secretCredential, Optional<byte[]> state,
												 Optional<String> nasIdentifier, Function<String, byte[]> encoder) {
		return internalPrepareRequest(username, secretCredential, state, nasIdentifier, encoder);
	}


	@Override
	public IamRadiusAccessRequest buildTestletRadiusRequest(String username, String password,
															Charset encoding) {
		// The testlet variant never sends State or NAS-Identifier and encodes every string with
		// the given charset.
		return internalPrepareRequest(username, password, Optional.empty(), Optional.empty(), s -> s.getBytes(encoding));

	}

	@Override
	public IamRadiusAccessRequest prepareRequest(String username, String password, Optional<byte[]> state,
												 Optional<String> nasIdentifier) {
		// String::getBytes uses the platform default charset, so non-ASCII names and passwords may
		// encode differently than with the other overloads.
		return internalPrepareRequest(username, password, state, nasIdentifier, String::getBytes);
	}


	@Nonnull
	private static IamRadiusAccessRequest internalPrepareRequest(String username, String password,
																 Optional<byte[]> state,  Optional<String> nasIdentifier,
																 Function<String, byte[]> encoder) {
		AccessRequest request = new AccessRequest();
		request.setAuthProtocol("pap");

		// The raw byte data is set directly so that the given encoder determines
		// the charset of the attribute value.
		StringAttribute userNameAttribute = new StringAttribute(1, username);
		userNameAttribute.setAttributeData(encoder.apply(username));
		request.addAttribute(userNameAttribute);

		// The password is also added as raw bytes produced by the given encoder.
		request.addAttribute(new RadiusAttribute(2, encoder.apply(password)));

		// State bytes are sent exactly as given, bypassing the encoder, so a State received in a
		// challenge can be echoed back verbatim.
		state.ifPresent(s -> request.addAttribute(new RadiusAttribute(24, s)));

		// Blank or whitespace-only NAS identifiers are dropped rather than sent as an attribute.
		nasIdentifier
				.filter(StringUtils::isNotBlank)
				.ifPresent(i -> request.addAttribute(new RadiusAttribute(32, encoder.apply(i))));

		return new TinyRadiusAccessRequest(request);
	}


	@Override
	public void initialize() {
		TinyRadiusInitializer.initializeTinyRadius();
	}

}
