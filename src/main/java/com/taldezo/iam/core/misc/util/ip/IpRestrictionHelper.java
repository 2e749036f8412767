package com.taldezo.iam.core.misc.util.ip;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * This helper class can be used to specify a whitelist of IPs and/or ranges, and test if a given IP is allowed by the
 * whitelist.
 * 
 */
public class IpRestrictionHelper {

	private static final ELogger LOG = ELoggerFactory.getLogger(IpRestrictionHelper.class);

	/**
	 * Duplicates collapse through the equals and hashCode of IP4Number and IP4Range.
	 */
	private final Set<IP4Number> allowedIps;
	private final Set<IP4Range> allowedRanges;

	/**
	 * Creates an empty helper.
	 */
	public IpRestrictionHelper() {
		allowedIps = new HashSet<>();
		allowedRanges = new HashSet<>();
	}

	private void addIp(IP4Number ip) {
		Objects.requireNonNull(ip);

		allowedIps.add(ip);
	}

	private void addRange(IP4Range range) {
		Objects.requireNonNull(range);

		allowedRanges.add(range);
	}

	/**
	 * Adds ip or range.
	 * 
	 * @param ipOrRange
	 *            If ipOrRange contains '/' character, it is tried to parse it as range, otherwise it is parsed as ip.
	 * @throws IllegalArgumentException
	 *             if ipOrRange cannot be parsed as ip or range
	 */
	public void addIpOrRange(String ipOrRange) throws IllegalArgumentException {
		// Blank entries are ignored without error. Only the presence of '/' decides which parser
		// is used.
		if (StringUtils.isNotBlank(ipOrRange)) {
			if (ipOrRange.contains("/")) {
				addRange(new IP4Range(ipOrRange));
			} else {
				addIp(new IP4Number(ipOrRange));
			}
		}
	}

	/**
	 * Creates a populated helper from a string, which is a comma separated list of IPs and/or IP ranges.
	 * 
	 * @param ipOrRangeList
	 *            List of ips or ranges in string form.<br>
	 *            IPs and ranges can be mixed, e.g. <code>192.168.10.5, 192.168.2.0/255.255.0.0</code>
	 * @throws IllegalArgumentException
	 *             if <code>ipOrRangeList</code> cannot be parsed to sequence of valid ip addresses or ranges.
	 */
	public static IpRestrictionHelper createFromString(String ipOrRangeList) throws IllegalArgumentException {
		IpRestrictionHelper res = new IpRestrictionHelper();
		if (StringUtils.isNotBlank(ipOrRangeList)) {
			String[] ipOrRangeArray = ipOrRangeList.split(",");
			for (String ipOrRange : ipOrRangeArray) {
				res.addIpOrRange(ipOrRange.trim());
			}
		}
		return res;
	}

	/**
	 * @param ipAsString
	 *            The IP address to check
	 * @return <code>true</code>, if the helper was configured with the IP address, or it belongs to one of the allowed
	 *         ranges, <code>false</code> otherwise.
	 */
	public boolean isIpAllowed(String ipAsString) {
		// Null is rejected with NullPointerException before the try, so it is not turned into a
		// denial.
		Objects.requireNonNull(ipAsString);

		try {
			// An empty whitelist denies every address rather than allowing all.
			if (isEmpty()) {
				return false;
			}

			IP4Number ip = new IP4Number(ipAsString);

			for (IP4Number allowedIp : allowedIps) {
				if (allowedIp.equals(ip)) {
					return true;
				}
			}

			for (IP4Range allowedRange : allowedRanges) {
				if (allowedRange.isIPAddressInRange(ip)) {
					return true;
				}
			}

			return false;

		} catch (IllegalArgumentException e) {
			// Unparseable input, including any IPv6 text, is denied. The address appears only in
			// the debug log.
			LOG.warn(LogTypes.SERVER_INFO_SYS, "IP address cannot be parsed (only IPv4 is supported). Denying IP.");
			LOG.debug("IP address \"" + ipAsString + "\" cannot be parsed (only IPv4 is supported). Denying IP.");
			return false;
		}
	}

	/**
	 * @return true, if no ips and no ranges are configured in this helper.
	 */
	public boolean isEmpty() {
		return allowedIps.isEmpty() && allowedRanges.isEmpty();
	}
}
