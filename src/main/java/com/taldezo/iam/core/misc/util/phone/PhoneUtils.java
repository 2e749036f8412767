package com.taldezo.iam.core.misc.util.phone;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.annotation.Nullable;

import java.text.ParseException;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.Validate;

/**
 * Static helpers for filtering, normalizing, masking and pattern-checking phone numbers; cannot be
 * instantiated.
 */
public final class PhoneUtils {

  /**
   * Counts digits and '+' left after filtering, so "+1" passes but "+" and "" do not.
   */
  private static final int MINIMAL_LENGTH_OF_PHONE_NUMBER = 2;

  public static final char MASK_CHARACTER = '*';

  private static final ELogger LOG = ELoggerFactory.getLogger(PhoneUtils.class);

  /**
   * Normalizes the phoneNumber to the international format starting with a leading '+' sign.
   * 
   * <p>
   * Leading international facing dialing digits (00) will be replaced by an leading '+' sign. If the international dialing
   * digits are replaced by the leading '+' sign, the country code is not required (passed as null) anymore. If the international
   * dialing digits are not present on the
   * phone number, the country code must be present in case the phone number starts with "0".
   * </p>
   *
   * <p>
   * If the phone number starts with a different character (not 0 or +), a ParseException is thrown.<br>
   * 
   * If the phone number is too small (shorter than two digits) a ParseException is thrown.
   * </p>
   * 
   * @param phoneNumber the phone number to be normalized, non {@code null}
   * @param countryCode the ITU country code if used, otherwise {@code null}
   * @return the normalized phone number, neither {@code null} nor empty
   * @throws ParseException if the phone number is invalid
   */
  public static String normalizePhoneNumber(String phoneNumber, @Nullable String countryCode)
      throws ParseException {
    Objects.requireNonNull(phoneNumber, "phoneNumber must not be null");

    // Filtering guarantees at least two characters, so charAt(1) below cannot go out of range.
    String result = filterAndCheckPhoneNumber(phoneNumber);
    // Does the phone number start with international dialing digits?
    if (result.charAt(0) == '0') {
      if (result.charAt(1) == '0') {
        // The string starts with "00", so the first occurrence replaced is the leading pair: "0041
        // 79 123" becomes "+4179123".
        result = Strings.CS.replaceOnce(result, "00", "+");
      } else if (countryCode == null) {
        LOG.debug("Phone number format is wrong, could not read number: " + phoneNumber);
        throw new ParseException("Phone number format is wrong, could not read number", 1);
      } else {
        // Only the leading zero is replaced: "079 123" with country code "41" becomes "+4179123".
        // A country code is ignored for numbers starting with "00" or '+'.
        result = Strings.CS.replaceOnce(result, "0", '+' + countryCode);
      }
    } else if (result.charAt(0) != '+') {
      LOG.debug("Phone number format is wrong, could not read number: " + phoneNumber);
      throw new ParseException("Phone number format is wrong, could not read number.", 0);
    }
    return result;
  }

  /**
   * Does the same as calling {@code normalizePhoneNumber(phoneNumber, null)}.
   * 
   * @see #normalizePhoneNumber(String, String)
   */
  public static String normalizePhoneNumber(String phoneNumber) throws ParseException {
    return normalizePhoneNumber(phoneNumber, null);
  }

  /**
   * Removes all characters that are not in the accepted set {@code 0-9} and {@code +}. After the filtering, the size of the
   * result is tested. If the result is too small
   * to be a phone number (shorter than two digits), a ParseException is thrown.
   * 
   * @param phoneNumber the phone number to be filtered, non {@code null}
   * @return the filtered phone number, neither {@code null} nor empty
   * @throws ParseException if the filtered result is invalid
   */
  public static String filterAndCheckPhoneNumber(String phoneNumber) throws ParseException {
    String result = "";

    for (int i = 0; i < phoneNumber.length(); i++) {
      char c = phoneNumber.charAt(i);

      // Separators such as spaces, quotes, slashes, dashes and parentheses are accepted but
      // dropped; any other character fails with its index as error offset.
      if (!isAllowedCharacter(c)) {
        throw new ParseException("Character not allowed in phone number.", i);
      }

      if (Character.isDigit(c) || c == '+') {
        result += Character.toString(c);
      }
    }

    if (result.length() < MINIMAL_LENGTH_OF_PHONE_NUMBER) {
      LOG.debug("Phone number is too small, could not parse number: " + phoneNumber);
      throw new ParseException("Phone number is too small, could not parse number", 0);
    }

    return result;
  }

  private static boolean isAllowedCharacter(char c) {
    return Character.isDigit(c) || Character.isWhitespace(c) || c == '+' || c == '\'' || c == '"' || c == '`' || c == '/'
        || c == '\\' || c == '_' || c == '-' || c == '(' || c == ')';
  }

  private PhoneUtils() {}

  /**
   * Masks the string representing the phone number keeping only {@code visibleDigits} visible for a human.
   *
   * @param phoneNumber the normalized phone number, might be {@code null}
   * @param visibleDigits the maximal number of digits to be kept visible
   * @return the original phone number with hided digits (in case of {@code null} {@code null} is returned)
   */
  public static String maskPhoneNumber(String phoneNumber, int visibleDigits) {
    if (phoneNumber == null) {
      return null;
    }

    // Walks from the right so the last digits stay visible. Non-digits such as '+' or spaces are
    // never masked and not counted. With 3 visible digits "+41 79 123" becomes "+** ** 123"; zero
    // or a negative count masks every digit.
    char[] chars = phoneNumber.toCharArray();
    int digitIndexFromRightStartingWithOne = 0;

    for (int i = chars.length - 1; i >= 0; i--) {
      char c = chars[i];

      if (!Character.isDigit(c)) {
        continue;
      }

      digitIndexFromRightStartingWithOne += 1;

      if (digitIndexFromRightStartingWithOne > visibleDigits) {
        chars[i] = MASK_CHARACTER;
      }
    }
    return new String(chars);
  }

  /**
   * Validates the user's mobile phone number against the regex pattern, throws an exception if an argument is invalid.
   *
   * @param phoneNr the phone number of the user
   * @param regex the validation pattern
   * @return {@code true} if the phone number matches the pattern
   */
  public static boolean matchPhoneNumber(String phoneNr, Pattern regex) throws IllegalArgumentException {
    Objects.requireNonNull(regex, "Pattern cannot be null.");
    // A null phone number throws NullPointerException, an empty one IllegalArgumentException.
    Validate.notEmpty(phoneNr, "No phone number available.");

    // matches() requires the whole number to match the pattern, not just a part of it.
    if (regex.matcher(phoneNr).matches()) {
      LOG.debug("The phone number does match the validation pattern: " + regex.toString());
      return true;
    }

    LOG.debug("The phone number does not match the validation pattern: " + regex.toString());
    return false;
  }
}
