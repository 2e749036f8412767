package com.taldezo.iam.core.misc.util.ip;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

/**
 * Encapsulation of an IP4 number.
 * 
 */
public class IP4Number {
	private static final ELogger	LOG				= ELoggerFactory.getLogger(IP4Number.class);

	/**
	 * Bit patterns for the leading bits of the classful scheme: top three, top two and top bit.
	 * The class checks below reuse the narrower mask constants as the expected values, e.g. class
	 * B means the top two bits are binary 10, which equals CLASS_A_MASK.
	 */
	private static final int		CLASS_C_MASK	= 0xE0000000;
	private static final int		CLASS_B_MASK	= 0xC0000000;
	private static final int		CLASS_A_MASK	= 0x80000000;

	private final int				ipValue;

	/**
	 * Creates a new instance of the IP address elements.
	 * 
	 * @param ipString - The IP4 address to be parsed.
	 * @throws IllegalArgumentException
	 *             - If <code>ipString</code> cannot be parsed.
	 */
	public IP4Number(String ipString) throws IllegalArgumentException {
		// Any failure surfaces as IllegalArgumentException, including NumberFormatException from a
		// non-numeric part, since it is a subclass.
		ipValue = parse(ipString);
	}

	/**
	 * Constructs a new IP number from a IP operand.
	 * 
	 * @param ipValue
	 *            - The IP operand
	 */
	public IP4Number(int ipValue) {
		this.ipValue = ipValue;
	}

	/**
	 * @return The IP address as integer.<br>
	 *         The IP number must be interpreted as unsigned integer,<br>
	 *         e.g.: IP address <code>"89.12.12.1"</code> corresponds to<br>
	 *         "89.12.12.1".getIP4Value() == 0x590C0C01.
	 */
	public int getIP4Value() {
		return ipValue;
	}

	/**
	 * @return <code>true</code>, if the IP number is a class A number.
	 */
	public final boolean isClassA() {
		return (ipValue & CLASS_A_MASK) == 0;
	}

	/**
	 * @return <code>true</code>, if the IP number is a class B number.
	 */
	public final boolean isClassB() {
		return (ipValue & CLASS_B_MASK) == CLASS_A_MASK;
	}

	/**
	 * @return <code>true</code>, if the IP number is a class C number.
	 */
	public final boolean isClassC() {
		return (ipValue & CLASS_C_MASK) == CLASS_B_MASK;
	}

	@Override
	public String toString() {
		return new StringBuilder().append((ipValue >> 24) & 0xFF).append(".").append((ipValue >> 16) & 0xFF).append(".")
				.append((ipValue >> 8) & 0xFF).append(".").append(ipValue & 0xFF).toString();
	}

	@Override
	public boolean equals(Object another) {
		// Only the exact same class can be equal, and hashCode uses the same single field, so both
		// stay consistent for use in sets.
		if (this == another) {
			return true;
		}
		if (another == null || getClass() != another.getClass()) {
			return false;
		}
		return ipValue == ((IP4Number) another).ipValue;
	}

	@Override
	public int hashCode() {
		return Integer.hashCode(ipValue);
	}

	/**
	 * Parses a IP address in string representation.
	 * 
	 * @param ipString
	 *            - IP address
	 * @throws NumberFormatException
	 *             Thrown if one part of the dot separated IP4 address is not a number
	 * @throws IllegalArgumentException
	 *             Thrown if <code>ipString</code> cannot be parsed
	 * @return The IP address as integer.
	 */
	private int parse(String ipString) {
		// Parts are placed at bit offsets 24, 16, 8 and 0. Because each part is at most 255 the
		// bits never overlap, so += acts as OR. A first part of 128 or more makes the int
		// negative, which is intended since the value is read as unsigned.
		int result = 0;
		if (ipString == null || ipString.isEmpty()) {
			// The helper never returns normally, so execution never reaches the loop with a null
			// or empty string.
			throwIllegalArgumentException(ipString);
		}

		String tmpIpString = ipString;

		int offset = 24;

		for (int i = 0; i < 3; i++) {
			int dotIndex = tmpIpString.indexOf('.');
			if (dotIndex != -1) {
				String numberStr = tmpIpString.substring(0, dotIndex);
				// An empty part, as in "1..2.3", makes parseInt throw NumberFormatException.
				int number = Integer.parseInt(numberStr);
				if (number < 0 || number > 255) {
					throw new IllegalArgumentException(ipString);
				}
				result += number << offset;
				offset -= 8;
				tmpIpString = tmpIpString.substring(dotIndex + 1);
			} else {
				throwIllegalArgumentException(ipString);
			}
		}

		// What is left after three dots must be one number. A fourth dot, as in "1.2.3.4.5",
		// leaves "4.5", which parseInt rejects.
		if (!tmpIpString.isEmpty()) {
			int number = Integer.parseInt(tmpIpString);
			if (number < 0 || number > 255) {
				throwIllegalArgumentException(ipString);
			}
			result += number;
		} else {
			throwIllegalArgumentException(ipString);
		}

		return result;
	}

	/**
	 * The input appears only in the debug log, never in the exception message.
	 */
	private void throwIllegalArgumentException(String ipString) {
		LOG.debug("Could not parse IP address: " + ipString);
		throw new IllegalArgumentException("Could not parse IP address");
	}

}
