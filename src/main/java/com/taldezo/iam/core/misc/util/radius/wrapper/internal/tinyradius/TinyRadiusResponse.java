/*
 * Adapts a received TinyRadius packet to IamRadiusResponse. The packet type gives the response
 * code and its name, and attributes are wrapped or read through TinyRadiusAttributeReader. The to*
 * methods wrap the same packet as an accept, reject or challenge view, whatever its code.
 */
package com.taldezo.iam.core.misc.util.radius.wrapper.internal.tinyradius;

import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamAccessAccept;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamAccessChallenge;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamAccessReject;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusAttribute;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusResponse;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusUtil;

final class TinyRadiusResponse implements IamRadiusResponse {

	private final RadiusPacket packet;


	public TinyRadiusResponse(RadiusPacket packet) {
		this.packet = packet;
	}


	@Override
	public int code() {
		return packet.getPacketType();
	}


	@Override
	public String responseTypeAsString() {
		int radiusResponseCode = code();
		// Codes 2, 3 and 11 are the RADIUS accept, reject and challenge types. Any other code,
		// such as 5, yields "Unknown response code: 5", which matches none of the isAccess*
		// checks.
		if (radiusResponseCode == 2)
			return ACCESS_ACCEPT_TYPE;
		if (radiusResponseCode == 3)
			return ACCESS_REJECT_TYPE;
		if (radiusResponseCode == 11)
			return ACCESS_CHALLENGE_TYPE;
		return "Unknown response code: " + radiusResponseCode;
	}


	@Override
	@SuppressFBWarnings("BC_UNCONFIRMED_CAST")
	public List<IamRadiusAttribute> attributes() {
		// The raw List cast lets the list of TinyRadiusAttribute wrappers be returned as
		// List<IamRadiusAttribute>; it holds one wrapper per packet attribute, in packet order.
		return (List) packet.getAttributes().stream()
				.map(TinyRadiusResponse::createAttribute)
				.collect(Collectors.toList());
	}


	@Override
	public IamAccessAccept toAccessAccept() {
		return new TinyRadiusAccessAccept(packet);
	}


	@Override
	public IamAccessReject toAccessReject() {
		return new TinyRadiusAccessReject(packet);
	}


	@Override
	public IamAccessChallenge toAccessChallenge() {
		return new TinyRadiusAccessChallenge(packet);
	}


	@Override
	public void forEachAttributeAsStringAndType(BiConsumer<String, Long> consumer) {
		((List<RadiusAttribute>) packet.getAttributes()).forEach(
				a -> {
					final long type = AttributeTypeToAttributeIdAndVendorId.toAttributeLongType(a.getVendorId(), a.getAttributeType());
					// The value of attribute type 2 (User-Password) is never shown.
					final String value = type != 2L ? TinyRadiusAttributeReader.readString(a) : "[NOT_SHOWN]";
					consumer.accept(value, type);
				}
		);
	}


	@Override
	@SuppressFBWarnings("PZLA_PREFER_ZERO_LENGTH_ARRAYS")
	public Optional<byte[]> stateAttribute() {
		// This looks the attribute up by dictionary name, whereas getReplyMessage uses the numeric
		// type 18; a missing attribute gives an empty Optional.
		RadiusAttribute attribute = packet.getAttribute("State");
		if (attribute == null) {
			return Optional.empty();
		}

		return Optional.of(TinyRadiusAttributeReader.readBytes(attribute));
	}


	@Override
	public Optional<String> getReplyMessage() {
		RadiusAttribute attribute = packet.getAttribute(18);

		if (attribute == null) {
			return Optional.empty();
		} else {
			// The Reply-Message bytes are always decoded as UTF-8, whatever charset the request
			// used.
			return Optional.of(RadiusUtil.getStringFromUtf8(TinyRadiusAttributeReader.readBytes(attribute)));
		}
	}


	private static IamRadiusAttribute createAttribute(Object o) {
		// The parameter is Object because getAttributes() is used as a raw list; any element that
		// is not a RadiusAttribute throws ClassCastException.
		return new TinyRadiusAttribute((RadiusAttribute) o);
	}

}
