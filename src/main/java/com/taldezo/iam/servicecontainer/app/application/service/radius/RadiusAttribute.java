/*
 * Models a fixed catalogue of RADIUS attributes as enum constants and turns caller-supplied values
 * into attribute objects. Each constant keeps three things: creation info built from its name and
 * numeric type code, a RadiusAttributeValueSetter that decides how an input object becomes the
 * attribute value, and an optional fixed length. The one-argument createAttribute supplies the
 * server-context factory and named-value resolver to the three-argument overload. That overload
 * creates the attribute, asks the setter to fill it, and then applies the length if there is one.
 * asReadableString goes the other way, turning raw bytes back into text through the same setter.
 */
package com.taldezo.iam.servicecontainer.app.application.service.radius;

import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.context.IamRadiusServerContext;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAttribute;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAttributeCreationInfo;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.NameValueResolved;
import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.function.Function;

import static com.taldezo.iam.servicecontainer.app.application.service.radius.RadiusAttributeValueSetter.DATE;
import static com.taldezo.iam.servicecontainer.app.application.service.radius.RadiusAttributeValueSetter.INTEGER;
import static com.taldezo.iam.servicecontainer.app.application.service.radius.RadiusAttributeValueSetter.IPV4_ADDRESS;
import static com.taldezo.iam.servicecontainer.app.application.service.radius.RadiusAttributeValueSetter.IPV6_ADDRESS;
import static com.taldezo.iam.servicecontainer.app.application.service.radius.RadiusAttributeValueSetter.NAMED_VALUE;
import static com.taldezo.iam.servicecontainer.app.application.service.radius.RadiusAttributeValueSetter.OCTETS;
import static com.taldezo.iam.servicecontainer.app.application.service.radius.RadiusAttributeValueSetter.STRING_UTF8;

@SuppressWarnings("squid:S1192") // Same Strings
public enum RadiusAttribute {
	/**
	 * Each constant gives the attribute name, its numeric type code and the setter used for
	 * conversion. Type codes are not unique here. Caller-ID and Calling-Station-Id both use 31,
	 * and State and Challenge-State both use 24 with different setters. A code alone therefore
	 * does not pick one constant, and the constant chosen decides how the value is converted.
	 */
	ACCT_AUTHENTIC_NV("Acct-Authentic", 45, NAMED_VALUE),
	ACCT_DELAY_TIME_INT("Acct-Delay-Time", 41, INTEGER),
	ACCT_INPUT_GIGAWORDS_INT("Acct-Input-Gigawords", 52, INTEGER),
	ACCT_INPUT_OCTETS_INT("Acct-Input-Octets", 42, INTEGER),
	ACCT_INPUT_PACKETS_INT("Acct-Input-Packets", 47, INTEGER),
	ACCT_INTERIM_INTERVAL_INT("Acct-Interim-Interval", 85, INTEGER),
	ACCT_LINK_COUNT_INT("Acct-Link-Count", 51, INTEGER),
	ACCT_MULTI_SESSION_ID_STRING("Acct-Multi-Session-Id", 50, STRING_UTF8),
	ACCT_OUTPUT_GIGAWORDS_INT("Acct-Output-Gigawords", 53, INTEGER),
	ACCT_OUTPUT_OCTETS_INT("Acct-Output-Octets", 43, INTEGER),
	ACCT_OUTPUT_PACKETS_INT("Acct-Output-Packets", 48, INTEGER),
	ACCT_SESSION_ID_STRING("Acct-Session-Id", 44, STRING_UTF8),
	ACCT_SESSION_TIME_INT("Acct-Session-Time", 46, INTEGER),
	ACCT_STATUS_TYPE_NV("Acct-Status-Type", 40, NAMED_VALUE),
	ACCT_TERMINATE_CAUSE_NV("Acct-Terminate-Cause", 49, NAMED_VALUE),
	ACCT_TUNNEL_CONNECTION_STRING("Acct-Tunnel-Connection", 68, STRING_UTF8),
	ACCT_TUNNEL_PACKETS_LOST_INT("Acct-Tunnel-Packets-Lost", 86, INTEGER),
	ALLOWED_CALLED_STATION_ID_STRING("Allowed-Called-Station-Id", 174, STRING_UTF8),
	ARAP_CHALLENGE_RESPONSE_BYTES("ARAP-Challenge-Response", 84, OCTETS),
	ARAP_FEATURES_BYTES("ARAP-Features", 71, OCTETS),
	ARAP_PASSWORD_BYTES("ARAP-Password", 70, OCTETS),
	ARAP_SECURITY_INT("ARAP-Security", 73, INTEGER),
	ARAP_SECURITY_DATA_STRING("ARAP-Security-Data", 74, STRING_UTF8),
	ARAP_ZONE_ACCESS_NV("ARAP-Zone-Access", 72, NAMED_VALUE),
	BASIC_LOCATION_POLICY_RULES_BYTES("Basic-Location-Policy-Rules", 129, OCTETS),
	CALLBACK_ID_STRING("Callback-Id", 20, STRING_UTF8),
	CALLBACK_NUMBER_STRING("Callback-Number", 19, STRING_UTF8),
	CALLED_STATION_ID_STRING("Called-Station-Id", 30, STRING_UTF8),
	CALLER_ID_STRING("Caller-ID", 31, STRING_UTF8),
	CALLING_STATION_ID_STRING("Calling-Station-Id", 31, STRING_UTF8),
	CHALLENGE_STATE_STRING("Challenge-State", 24, STRING_UTF8),
	CHAP_CHALLENGE_BYTES("CHAP-Challenge", 60, OCTETS),
	CHAP_PASSWORD_BYTES("CHAP-Password", 3, OCTETS),
	CHARGEABLE_USER_IDENTITY_STRING("Chargeable-User-Identity", 89, STRING_UTF8),
	CHAR_NOECHO_INT("Char-Noecho", 250, INTEGER),
	CLASS_BYTES("Class", 25, OCTETS),
	CLIENT_ID_IPV4("Client-Id", 4, IPV4_ADDRESS), // TODO does the client send the attribute?
	CLIENT_PORT_DNIS_STRING("Client-Port-DNIS", 30, STRING_UTF8),
	CLIENT_PORT_ID_INT("Client-Port-Id", 5, INTEGER), // TODO does the client send the attribute?
	CONFIGURATION_TOKEN_STRING("Configuration-Token", 78, STRING_UTF8),
	CONNECT_INFO_STRING("Connect-Info", 77, STRING_UTF8),
	DELEGATED_IPV6_PREFIX_BYTES("Delegated-IPv6-Prefix", 123, OCTETS),
	DELEGATED_IPV6_PREFIX_POOL_STRING("Delegated-IPv6-Prefix-Pool", 171, STRING_UTF8),
	DIALBACK_NAME_STRING("Dialback-Name", 20, STRING_UTF8),
	DIALBACK_NO_STRING("Dialback-No", 19, STRING_UTF8),
	DIGEST_ATTRIBUTES_BYTES("Digest-Attributes", 207, OCTETS),
	DIGEST_RESPONSE_STRING("Digest-Response", 206, STRING_UTF8),
	DNS_SERVER_IPV6_ADDRESS_IPV6("DNS-Server-IPv6-Address", 169, IPV6_ADDRESS),
	DS_LITE_TUNNEL_NAME_STRING("DS-Lite-Tunnel-Name", 144, STRING_UTF8),
	EAP_KEY_NAME_STRING("EAP-Key-Name", 102, STRING_UTF8),
	EAP_LOWER_LAYER_NV("EAP-Lower-Layer", 163, NAMED_VALUE),
	EAP_MESSAGE_BYTES("EAP-Message", 79, OCTETS),
	EAP_OL_ANNOUNCEMENT_BYTES("EAPoL-Announcement", 180, OCTETS),
	EAP_PEER_ID_BYTES("EAP-Peer-Id", 175, OCTETS),
	EAP_SERVER_ID_BYTES("EAP-Server-Id", 176, OCTETS),
	EGRESS_VLAN_I_D_INT("Egress-VLANID", 56, INTEGER),
	EGRESS_VLAN_NAME_STRING("Egress-VLAN-Name", 58, STRING_UTF8),
	ERROR_CAUSE_NV("Error-Cause", 101, NAMED_VALUE),
	EVENT_TIMESTAMP_DATE("Event-Timestamp", 55, DATE),
	EXTENDED_ATTRIBUTE1_BYTES("Extended-Attribute-1", 241, OCTETS),
	EXTENDED_ATTRIBUTE2_BYTES("Extended-Attribute-2", 242, OCTETS),
	EXTENDED_ATTRIBUTE3_BYTES("Extended-Attribute-3", 243, OCTETS),
	EXTENDED_ATTRIBUTE4_BYTES("Extended-Attribute-4", 244, OCTETS),
	EXTENDED_ATTRIBUTE5_BYTES("Extended-Attribute-5", 245, OCTETS),
	EXTENDED_ATTRIBUTE6_BYTES("Extended-Attribute-6", 246, OCTETS),
	EXTENDED_LOCATION_POLICY_RULES_BYTES("Extended-Location-Policy-Rules", 130, OCTETS),
	FILTER_ID_STRING("Filter-Id", 11, STRING_UTF8),
	FRAMED_ADDRESS_IPV4("Framed-Address", 8, IPV4_ADDRESS),
	FRAMED_APPLE_TALK_LINK_INT("Framed-AppleTalk-Link", 37, INTEGER),
	FRAMED_APPLE_TALK_NETWORK_INT("Framed-AppleTalk-Network", 38, INTEGER),
	FRAMED_APPLE_TALK_ZONE_STRING("Framed-AppleTalk-Zone", 39, STRING_UTF8),
	FRAMED_CALLBACK_ID_STRING("Framed-Callback-Id", 20, STRING_UTF8),
	FRAMED_COMPRESSION_NV("Framed-Compression", 13, NAMED_VALUE),
	FRAMED_FILTER_ID_STRING("Framed-Filter-Id", 11, STRING_UTF8),
	FRAMED_INTERFACE_ID_BYTES("Framed-Interface-Id", 96, OCTETS),
	FRAMED_IP_ADDRESS_IPV4("Framed-IP-Address", 8, IPV4_ADDRESS),
	FRAMED_IP_NETMASK_IPV4("Framed-IP-Netmask", 9, IPV4_ADDRESS),
	FRAMED_IPV6_ADDRESS_IPV6("Framed-IPv6-Address", 168, IPV6_ADDRESS),
	FRAMED_IPV6_POOL_STRING("Framed-IPv6-Pool", 100, STRING_UTF8),
	FRAMED_IPV6_PREFIX_BYTES("Framed-IPv6-Prefix", 97, OCTETS),
	FRAMED_IPV6_ROUTE_STRING("Framed-IPv6-Route", 99, STRING_UTF8),
	FRAMED_IPX_NETWORK_IPV4("Framed-IPX-Network", 23, IPV4_ADDRESS),
	FRAMED_MANAGEMENT_NV("Framed-Management", 133, NAMED_VALUE),
	FRAMED_MTU_INT("Framed-MTU", 12, INTEGER),
	FRAMED_NETMASK_IPV4("Framed-Netmask", 9, IPV4_ADDRESS),
	FRAMED_POOL_STRING("Framed-Pool", 88, STRING_UTF8),
	FRAMED_PROTOCOL_NV("Framed-Protocol", 7, NAMED_VALUE),
	FRAMED_ROUTE_STRING("Framed-Route", 22, STRING_UTF8),
	FRAMED_ROUTING_NV("Framed-Routing", 10, NAMED_VALUE),
	GSS_ACCEPTOR_HOST_NAME_STRING("GSS-Acceptor-Host-Name", 165, STRING_UTF8),
	GSS_ACCEPTOR_REALM_NAME_STRING("GSS-Acceptor-Realm-Name", 167, STRING_UTF8),
	GSS_ACCEPTOR_SERVICE_NAME_STRING("GSS-Acceptor-Service-Name", 164, STRING_UTF8),
	GSS_ACCEPTOR_SERVICE_SPECIFICS_STRING("GSS-Acceptor-Service-Specifics", 166, STRING_UTF8),
	IDLE_TIMEOUT_INT("Idle-Timeout", 28, INTEGER),
	INGRESS_FILTERS_NV("Ingress-Filters", 57, NAMED_VALUE),
	IPV66RD_CONFIGURATION_BYTES("IPv6-6rd-Configuration", 173, OCTETS),
	LOCATION_CAPABLE_NV("Location-Capable", 131, NAMED_VALUE),
	LOCATION_DATA_BYTES("Location-Data", 128, OCTETS),
	LOCATION_INFORMATION_BYTES("Location-Information", 127, OCTETS),
	LOGIN_CALLBACK_NUMBER_STRING("Login-Callback-Number", 19, STRING_UTF8),
	LOGIN_HOST_IPV4("Login-Host", 14, IPV4_ADDRESS),
	LOGIN_IP_HOST_IPV4("Login-IP-Host", 14, IPV4_ADDRESS),
	LOGIN_IPV6_HOST_IPV6("Login-IPv6-Host", 98, IPV6_ADDRESS),
	LOGIN_LAT_GROUP_BYTES("Login-LAT-Group", 36, OCTETS),
	LOGIN_LAT_NODE_STRING("Login-LAT-Node", 35, STRING_UTF8),
	LOGIN_LAT_PORT_STRING("Login-LAT-Port", 63, STRING_UTF8),
	LOGIN_LAT_SERVICE_STRING("Login-LAT-Service", 34, STRING_UTF8),
	LOGIN_PORT_INT("Login-Port", 16, INTEGER),
	LOGIN_SERVICE_NV("Login-Service", 15, NAMED_VALUE),
	LOGIN_TCP_PORT_NV("Login-TCP-Port", 16, NAMED_VALUE),
	MANAGEMENT_POLICY_ID_STRING("Management-Policy-Id", 135, STRING_UTF8),
	MANAGEMENT_PRIVILEGE_LEVEL_INT("Management-Privilege-Level", 136, INTEGER),
	MANAGEMENT_TRANSPORT_PROTECTION_NV("Management-Transport-Protection", 134, NAMED_VALUE),
	MESSAGE_AUTHENTICATOR_BYTES("Message-Authenticator", 80, OCTETS),
	MIP6_FEATURE_VECTOR_BYTES("MIP6-Feature-Vector", 124, OCTETS),
	MIP6_HOME_LINK_PREFIX_BYTES("MIP6-Home-Link-Prefix", 125, OCTETS),
	MOBILE_NODE_IDENTIFIER_BYTES("Mobile-Node-Identifier", 145, OCTETS),
	MOBILITY_DOMAIN_ID_INT("Mobility-Domain-Id", 177, INTEGER),
	MULTI_LINK_FLAG_NV("Multi-Link-Flag", 126, NAMED_VALUE),
	NAS_FILTER_RULE_STRING("NAS-Filter-Rule", 92, STRING_UTF8),
	NAS_IDENTIFIER_STRING("NAS-Identifier", 32, STRING_UTF8),
	NAS_IP_ADDRESS_IPV4("NAS-IP-Address", 4, IPV4_ADDRESS), // FIXME is this correct?
	NAS_IPV6_ADDRESS_IPV6("NAS-IPv6-Address", 95, IPV6_ADDRESS),
	NAS_PORT_INT("NAS-Port", 5, INTEGER),
	NAS_PORT_ID_STRING("NAS-Port-Id", 87, STRING_UTF8),
	NAS_PORT_TYPE_NV("NAS-Port-Type", 61, NAMED_VALUE),
	NETWORK_ID_NAME_BYTES("Network-Id-Name", 179, OCTETS),
	OLD_PASSWORD_STRING("Old-Password", 17, STRING_UTF8),
	OPERATOR_NAME_STRING("Operator-Name", 126, STRING_UTF8),
	ORIGINATING_LINE_INFO_BYTES("Originating-Line-Info", 94, OCTETS),
	PASSWORD_RETRY_INT("Password-Retry", 75, INTEGER),
	PKM_AUTH_KEY_BYTES("PKM-Auth-Key", 143, OCTETS),
	PKM_CA_CERT_BYTES("PKM-CA-Cert", 138, OCTETS),
	PKM_CONFIG_SETTINGS_BYTES("PKM-Config-Settings", 139, OCTETS),
	PKM_CRYPTOSUITE_LIST_BYTES("PKM-Cryptosuite-List", 140, OCTETS),
	PKM_SA_DESCRIPTOR_BYTES("PKM-SA-Descriptor", 142, OCTETS),
	/**
	 * This is the only constant built with the four-argument constructor. After its integer value
	 * is set, the attribute is adjusted to a length of 2.
	 */
	PKM_SA_ID_INT("PKM-SAID", 141, 2, INTEGER),
	PKM_SS_CERT_BYTES("PKM-SS-Cert", 137, OCTETS),
	PMIP6_HOME_DHCP4_SERVER_ADDRESS_IPV4("PMIP6-Home-DHCP4-Server-Address", 157, IPV4_ADDRESS),
	PMIP6_HOME_DHCP6_SERVER_ADDRESS_IPV6("PMIP6-Home-DHCP6-Server-Address", 159, IPV6_ADDRESS),
	PMIP6_HOME_HN_PREFIX_BYTES("PMIP6-Home-HN-Prefix", 151, OCTETS),
	PMIP6_HOME_INTERFACE_ID_BYTES("PMIP6-Home-Interface-ID", 153, OCTETS),
	PMIP6_HOME_IPV4_GATEWAY_IPV4("PMIP6-Home-IPv4-Gateway", 161, IPV4_ADDRESS),
	PMIP6_HOME_IPV4_HO_A_BYTES("PMIP6-Home-IPv4-HoA", 155, OCTETS),
	PMIP6_HOME_LMA_IPV4_ADDRESS_IPV4("PMIP6-Home-LMA-IPv4-Address", 149, IPV4_ADDRESS),
	PMIP6_HOME_LMA_IPV6_ADDRESS_IPV6("PMIP6-Home-LMA-IPv6-Address", 147, IPV6_ADDRESS),
	PMIP6_VISITED_DHCP4_SERVER_ADDRESS_IPV4("PMIP6-Visited-DHCP4-Server-Address", 158, IPV4_ADDRESS),
	PMIP6_VISITED_DHCP6_SERVER_ADDRESS_IPV6("PMIP6-Visited-DHCP6-Server-Address", 160, IPV6_ADDRESS),
	PMIP6_VISITED_HN_PREFIX_BYTES("PMIP6-Visited-HN-Prefix", 152, OCTETS),
	PMIP6_VISITED_INTERFACE_ID_BYTES("PMIP6-Visited-Interface-ID", 154, OCTETS),
	PMIP6_VISITED_IPV4_GATEWAY_IPV4("PMIP6-Visited-IPv4-Gateway", 162, IPV4_ADDRESS),
	PMIP6_VISITED_IPV4_HO_A_BYTES("PMIP6-Visited-IPv4-HoA", 156, OCTETS),
	PMIP6_VISITED_LMA_IPV4_ADDRESS_IPV4("PMIP6-Visited-LMA-IPv4-Address", 150, IPV4_ADDRESS),
	PMIP6_VISITED_LMA_IPV6_ADDRESS_IPV6("PMIP6-Visited-LMA-IPv6-Address", 148, IPV6_ADDRESS),
	PORT_LIMIT_INT("Port-Limit", 62, INTEGER),
	PORT_MESSAGE_STRING("Port-Message", 18, STRING_UTF8),
	PREAUTH_TIMEOUT_INT("Preauth-Timeout", 178, INTEGER),
	PROMPT_NV("Prompt", 76, NAMED_VALUE),
	PROXY_STATE_BYTES("Proxy-State", 33, OCTETS),
	REPLY_MESSAGE_STRING("Reply-Message", 18, STRING_UTF8),
	REQUESTED_LOCATION_INFO_NV("Requested-Location-Info", 132, NAMED_VALUE),
	ROUTE_IPV6_INFORMATION_BYTES("Route-IPv6-Information", 170, OCTETS),
	SERVICE_SELECTION_STRING("Service-Selection", 146, STRING_UTF8),
	SERVICE_TYPE_NV("Service-Type", 6, NAMED_VALUE),
	SESSION_TIMEOUT_INT("Session-Timeout", 27, INTEGER),
	STATE_BYTES("State", 24, OCTETS),
	STATEFUL_IPV6_ADDRESS_POOL_STRING("Stateful-IPv6-Address-Pool", 172, STRING_UTF8),
	TERMINATION_ACTION_NV("Termination-Action", 29, NAMED_VALUE),
	TUNNEL_ASSIGNMENT_ID_STRING("Tunnel-Assignment-Id", 82, STRING_UTF8),
	TUNNEL_CLIENT_AUTH_ID_STRING("Tunnel-Client-Auth-Id", 90, STRING_UTF8),
	TUNNEL_CLIENT_ENDPOINT_STRING("Tunnel-Client-Endpoint", 66, STRING_UTF8),
	TUNNEL_MEDIUM_TYPE_NV("Tunnel-Medium-Type", 65, NAMED_VALUE),
	TUNNEL_PASSWORD_STRING("Tunnel-Password", 69, STRING_UTF8),
	TUNNEL_PREFERENCE_INT("Tunnel-Preference", 83, INTEGER),
	TUNNEL_PRIVATE_GROUP_ID_STRING("Tunnel-Private-Group-Id", 81, STRING_UTF8),
	TUNNEL_SERVER_AUTH_ID_STRING("Tunnel-Server-Auth-Id", 91, STRING_UTF8),
	TUNNEL_SERVER_ENDPOINT_STRING("Tunnel-Server-Endpoint", 67, STRING_UTF8),
	TUNNEL_TYPE_NV("Tunnel-Type", 64, NAMED_VALUE),
	USER_NAME_STRING("User-Name", 1, STRING_UTF8),
	USER_PRIORITY_TABLE_BYTES("User-Priority-Table", 59, OCTETS),
	USER_SERVICE_TYPE_INT("User-Service-Type", 6, INTEGER),
	WLAN_AKM_SUITE_INT("WLAN-AKM-Suite", 188, INTEGER),
	WLAN_GROUP_CIPHER_INT("WLAN-Group-Cipher", 187, INTEGER),
	WLAN_GROUP_MGMT_CIPHER_INT("WLAN-Group-Mgmt-Cipher", 189, INTEGER),
	WLAN_HESS_ID_STRING("WLAN-HESSID", 181, STRING_UTF8),
	WLAN_PAIRWISE_CIPHER_INT("WLAN-Pairwise-Cipher", 186, INTEGER),
	WLAN_REASON_CODE_INT("WLAN-Reason-Code", 185, INTEGER),
	WLAN_RF_BAND_INT("WLAN-RF-Band", 190, INTEGER),
	WLAN_VENUE_INFO_INT("WLAN-Venue-Info", 182, INTEGER),
	WLAN_VENUE_LANGUAGE_BYTES("WLAN-Venue-Language", 183, OCTETS),
	WLAN_VENUE_NAME_STRING("WLAN-Venue-Name", 184, STRING_UTF8);

	/**
	 * Built once per constant when the enum is initialised. It is handed to the creation function
	 * on every createAttribute call, and to the named-value resolver in the one-argument overload.
	 */
	private final IamRadiusServerAttributeCreationInfo info;
	/**
	 * Used in both directions: trySetAttributeValue fills a new attribute from an input object,
	 * and asReadableString renders stored bytes as text.
	 */
	private final RadiusAttributeValueSetter conversionType;
	/**
	 * Empty for every constant except PKM_SA_ID_INT. createAttribute checks it only after a value
	 * has been set successfully.
	 */
	private final Optional<Integer> specificLength;

	/**
	 * Default constructor.
	 *
	 * @param name           attribute name.
	 * @param type           attribute type.
	 * @param conversionType conversion from String value to byte array.
	 */
	RadiusAttribute(final String name, final int type, final RadiusAttributeValueSetter conversionType) {
		// Pairs the display name with the type code. Both constructors build info the same way, so
		// the only difference between them is specificLength.
		this.info = IamRadiusServerAttributeCreationInfo.info(name, type);
		this.conversionType = conversionType;
		// Optional.empty() rather than null, so createAttribute can call ifPresent without a null
		// check.
		this.specificLength = Optional.empty();
	}

	/**
	 * Default constructor.
	 *
	 * @param name           attribute name.
	 * @param type           attribute type.
	 * @param specificLength length the attribute is adjusted to after the value is set.
	 * @param conversionType conversion from String value to byte array.
	 */
	RadiusAttribute(
			final String name, final int type, final int specificLength, final RadiusAttributeValueSetter conversionType
	) {
		this.info = IamRadiusServerAttributeCreationInfo.info(name, type);
		this.conversionType = conversionType;
		// The int is boxed into the Optional once at initialisation. It is later passed to
		// adjustLength on each successful creation.
		this.specificLength = Optional.of(specificLength);
	}

	/**
	 * Create an attribute and set the value.
	 *
	 * @return attribute if input and input value set when possible.
	 */
	public Optional<IamRadiusServerAttribute> createAttribute(final @Nullable Object input) {
		// Binds the production context: attributes are created through IamRadiusServerContext and
		// named values are resolved against this constant's info. Java evaluates arguments before
		// the call, so toNamedValue(info) runs even when input is null and the overload returns
		// empty straight away.
		return createAttribute(input, IamRadiusServerContext::createRadiusAttribute, IamRadiusServerContext.toNamedValue(info));
	}

	/**
	 * Create attribute and set the value.
	 *
	 * @param input            the value to set (class depends on conversion type).
	 * @param attributeCreation the function to create the attribute with specific name & type
	 * @param toNamedValue      function to resolve the value of a Named value attribute.
	 *
	 * @return attribute if input and input value set when possible.
	 */
	@VisibleForTesting
	public Optional<IamRadiusServerAttribute> createAttribute(
			final @Nullable Object input,
			final Function<IamRadiusServerAttributeCreationInfo, IamRadiusServerAttribute> attributeCreation,
			final Function<String, NameValueResolved> toNamedValue
	) {
		// Null input stops here, before the creation function runs, so no attribute object is
		// built for an absent value.
		if (input == null) {
			return Optional.empty();
		}

		final IamRadiusServerAttribute attribute;
		// Any RuntimeException from the creation function is wrapped in IllegalStateException. A
		// failure to create an attribute therefore reaches the caller as an exception, while an
		// empty Optional only ever means null input or a value the setter rejected.
		try {
			attribute = attributeCreation.apply(info);
		} catch (final RuntimeException e) {
			throw new IllegalStateException(e);
		}

		// The setter reports success as a boolean instead of throwing. On false, the attribute
		// created above is dropped and an empty Optional is returned.
		if (this.conversionType.trySetAttributeValue(attribute, input, toNamedValue)) {
			// The length is applied only after a successful set, so it acts on the attribute that
			// already holds its value. For PKM_SA_ID_INT, adjustLength(2) runs here; for all other
			// constants this line does nothing.
			this.specificLength.ifPresent(attribute::adjustLength);
			return Optional.of(attribute);
		} else {
			return Optional.empty();
		}
	}

	/**
	 * Exposes the creation info so tests can check each constant's name and type code.
	 */
	@VisibleForTesting
	public IamRadiusServerAttributeCreationInfo info() {
		return this.info;
	}

	/**
	 * Exposes the setter so tests can check which conversion a constant uses.
	 */
	@VisibleForTesting
	public RadiusAttributeValueSetter conversionType() {
		return conversionType;
	}

	/**
	 * Passes the bytes and the Long-to-String resolver to this constant's setter unchanged. The
	 * output format and any use of the resolver are decided entirely by that setter.
	 */
	public String asReadableString(final byte[] bytes, Function<Long, String> nameResolver) {
		return conversionType.asReadableString(bytes, nameResolver);
	}
}
