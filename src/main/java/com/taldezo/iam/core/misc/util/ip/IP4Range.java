package com.taldezo.iam.core.misc.util.ip;

import java.net.InetAddress;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * This is the encapsulation of an IP4 address range with a network and subnet prefix.
 * 
 */
public class IP4Range {

	/**
	 * Used to test the leading bit while counting one-bits in a mask.
	 */
	private static final int	CLASS_A_MASK		= 0x80000000;

	private IP4Number			ipAddress;
	private IP4Number			ipSubnetMask;

	/**
	 * Always 0..32 after construction, whichever suffix form was parsed.
	 */
	private int					extendedNetworkPrefix;

	/**
	 * Creates a new instance of the IP address elements.
	 * 
	 * @param rangeString
	 *            The IP range as string representation in the form "a.b.c.d/ee", where<br>
	 *            <code>a.b.c.d</code> is the network number either in <br>
	 *            1. the extended network prefix representation, or<br>
	 *            2. by indicating the subnet mask separated with "/" (e. g., "10.1.2.0/7" or "10.1.2.0/255.255.224.0").
	 * @throws IllegalArgumentException
	 *             if <code>rangeString</code> cannot be parsed to a valid IP4 range.
	 */
	public IP4Range(String rangeString) throws IllegalArgumentException {
		parse(rangeString);
	}

	/**
	 * @return The network ip address. This represents the smallest IP address of the range.
	 */
	public IP4Number getIPAddress() {
		return ipAddress;
	}

	/**
	 * @return The extended network prefix of the range.
	 */
	public int getExtendedNetworkPrefix() {
		return extendedNetworkPrefix;
	}

	/**
	 * @return The subnet mask of the range.
	 */
	public IP4Number getIPSubnetMask() {
		return ipSubnetMask;
	}

	/**
	 * @param address
	 *            IP address to be checked.
	 * @return <code>true</code>, if the <code>address</code> is in the range, <code>false</code> otherwise.
	 */
	public boolean isIPAddressInRange(IP4Number address) {
		Objects.requireNonNull(address, "address must not be null");

		int maskedAddress = address.getIP4Value() & ipSubnetMask.getIP4Value();
		int maskedNetwork = ipAddress.getIP4Value() & ipSubnetMask.getIP4Value();

		return maskedAddress == maskedNetwork;
	}

	/**
	 * @param address
	 *            IP address to be checked.
	 * @return <code>true</code>, if the <code>address</code> is in the range, <code>false</code> otherwise.
	 */
	public boolean isIPAddressInRange(InetAddress address) {
		// An IPv6 address yields non-dotted text, which IP4Number rejects with
		// IllegalArgumentException.
		return isIPAddressInRange(new IP4Number(address.getHostAddress()));
	}

	@Override
	public String toString() {
		// Always printed in prefix form, even when parsed with a dotted mask.
		return ipAddress.toString() + "/" + extendedNetworkPrefix;
	}

	@Override
	public boolean equals(Object another) {
		if (this == another) {
			return true;
		}
		if (another == null || getClass() != another.getClass()) {
			return false;
		}
		IP4Range range = (IP4Range) another;
		// The mask follows from the prefix, so comparing the prefix is enough. hashCode uses the
		// same two values.
		return ipAddress.equals(range.getIPAddress()) && extendedNetworkPrefix == range.extendedNetworkPrefix;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37).append(ipAddress.getIP4Value()).append(extendedNetworkPrefix)
				.toHashCode();
	}

	private void parse(String rangeString) {

		if (rangeString == null) {
			throw new IllegalArgumentException();
		}

		int slashIndex = rangeString.indexOf('/');

		if (slashIndex == -1) {
			throw new IllegalArgumentException();
		} else {
			ipAddress = new IP4Number(rangeString.substring(0, slashIndex));
		}

		String subnetStr = rangeString.substring(slashIndex + 1);
		try {

			// The decimal prefix form is tried first. An out-of-range value such as 33 throws
			// IllegalArgumentException, which the NumberFormatException catch does not take. Only
			// non-numeric text falls back to the dotted mask form. An empty suffix ends up in
			// IP4Number, which rejects it.
			extendedNetworkPrefix = Integer.parseInt(subnetStr);
			if (extendedNetworkPrefix < 0 || extendedNetworkPrefix > 32) {
				throw new IllegalArgumentException();
			}

			ipSubnetMask = computeMaskFromNetworkPrefix(extendedNetworkPrefix);

		} catch (NumberFormatException ex) {
			ipSubnetMask = new IP4Number(subnetStr);
			extendedNetworkPrefix = computeNetworkPrefixFromMask(ipSubnetMask);

			if (extendedNetworkPrefix == -1) {
				throw new IllegalArgumentException();
			}
		}

	}

	private int computeNetworkPrefixFromMask(IP4Number mask) {

		Objects.requireNonNull(mask, "mask must not be null");

		int result = 0;
		int tmp = mask.getIP4Value();

		while ((tmp & CLASS_A_MASK) == CLASS_A_MASK) {
			result++;
			tmp = tmp << 1;
		}

		if (tmp != 0) { // the mask is not continuous
			return -1;
		}

		return result;
	}

	private IP4Number computeMaskFromNetworkPrefix(int prefix) {

		Validate.isTrue(prefix >= 0);

		// Each round shifts the ones right and then sets the top bit, since subtracting 0x80000000
		// from a value whose top bit is 0 wraps to set it. Prefix 3 gives 0x80000000, 0xC0000000,
		// then 0xE0000000. Prefix 0 gives 0.
		int subnet = 0;
		for (int i = 0; i < prefix; i++) {
			subnet >>>= 1;
			subnet -= 0x80000000;
		}
		return new IP4Number(subnet);
	}

	/**
	 * Converts a list of strings representing ip4 ranges into a list of {@link IP4Range}s.
	 * 
	 * @param ip4Ranges (not null)
	 * @throws IllegalArgumentException
	 *             if one of the Strings in <code>ip4Ranges</code> is not a valid ip4 range.
	 */
	public static List<IP4Range> asIp4Ranges(List<String> ip4Ranges) {
		// Throws on the first invalid entry, and no list is returned.
		return ip4Ranges.stream().map(IP4Range::new).collect(Collectors.toList());
	}

	/**
	 * @param ip4Ranges IP4 range addresses (not null)
	 * @return true if all IP4 ranges are valid else false
	 */
	public static boolean areValidRanges(List<String> ip4Ranges) {
		// An empty list counts as valid.
		for (String ip4Range : ip4Ranges) {
			if (!isValidRange(ip4Range)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @param ip4Range an IP4 range address (not null)
	 * @return true if a <code>ip4Range</code> is a valid IP4 range else false
	 */
	public static boolean isValidRange(String ip4Range) {
		// A null string also yields false, since parse throws IllegalArgumentException for it.
		try {
			new IP4Range(ip4Range);
		} catch (IllegalArgumentException e) {
			return false;
		}
		return true;
	}
}
