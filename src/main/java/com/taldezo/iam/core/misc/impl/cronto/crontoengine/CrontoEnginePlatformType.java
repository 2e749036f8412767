package com.taldezo.iam.core.misc.impl.cronto.crontoengine;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Mapping between platform types as understood internally, and public platform codes as understood by the CrontoSign client, Cronto
 * cloud, and the message format specification.
 * <p>
 * Mapping to numbers is necessary both for transporting information to Cronto Cloud, and for displaying it on stand-alone Cronto
 * OTP devices.
 */
public final class CrontoEnginePlatformType {

  /**
   * Holds only static mappings and is never instantiated.
   */
  private CrontoEnginePlatformType() {
  }

  /**
   * Text for this list must stay in step with the codes in CrontoEnginePlatformCode.
   */
  public static final String PLATFORM_TYPE_LIST =
      "<ul><li><b>0</b>: stand-alone Cronto device</li>" //
          + "<li><b>1</b>: iOS</li><li><b>2</b>: Android</li><li><b>3</b>: Windows phone</li>" //
          + "<li><b>4</b>: Blackberry</li><li><b>5</b>: rooted iOS</li>" //
          + "<li><b>6</b>: rooted Android</li></ul>";

  /**
   * Codes must stay single digits, because decodePlatformTypes reads one character per code. A
   * code of 10 or more could not round-trip.
   */
  public enum CrontoEnginePlatformCode {
    STANDALONE(0, CrontoHandler.PlatformType.STANDALONE),
    IOS(1, CrontoHandler.PlatformType.IOS),
    ANDROID(2, CrontoHandler.PlatformType.ANDROID),
    WINDOWS(3, CrontoHandler.PlatformType.WINDOWS),
    BLACKBERRY(4, CrontoHandler.PlatformType.BLACKBERRY),
    ROOTED_IOS(5, CrontoHandler.PlatformType.ROOTED_IOS),
    ROOTED_ANDROID(6, CrontoHandler.PlatformType.ROOTED_ANDROID);

    private final int platformCode;
    private final CrontoHandler.PlatformType platformType;

    CrontoEnginePlatformCode(final int platformCode, final CrontoHandler.PlatformType platformType) {
      this.platformCode = platformCode;
      this.platformType = platformType;
    }

    public int getPlatformCode() {
      return this.platformCode;
    }

    public CrontoHandler.PlatformType getPlatformType() {
      return this.platformType;
    }
  }

  /**
   * Each PlatformType may appear in only one constant. Otherwise the later constant overwrites the
   * earlier one here.
   */
  private static final Map<CrontoHandler.PlatformType, CrontoEnginePlatformCode> TYPE_CONVERSION = new HashMap<>();
  private static final Map<Integer, CrontoHandler.PlatformType> CODE_CONVERSION;

  static {
    for (final CrontoEnginePlatformCode crontoEnginePC : CrontoEnginePlatformCode.values()) {
      TYPE_CONVERSION.put(crontoEnginePC.getPlatformType(), crontoEnginePC);
    }

    CODE_CONVERSION = new HashMap<>();
    for (final CrontoEnginePlatformCode crontoEnginePC : CrontoEnginePlatformCode.values()) {
      CODE_CONVERSION.put(crontoEnginePC.getPlatformCode(), crontoEnginePC.getPlatformType());
    }
  }

  /**
   * Get the correct platform type for a given code.
   *
   * @param code
   *          The code is an integer assigned to each known platform type. See {@link CrontoEnginePlatformCode}. For instance, "0" for
   *          "Cronto hardware device" or "1" for "iOS platform".
   * @return An Optional containing the corresponding platform or empty if the given code is not mapped to a platform.
   */
  public static Optional<CrontoHandler.PlatformType> getPlatformTypeFromCode(final int code) {
    // Codes outside 0..6, such as the -1 used for a missing platform, give an empty result.
    return Optional.ofNullable(CODE_CONVERSION.get(code));
  }

  /**
   * A Cronto challenge may be sent to several Cronto devices, so in order to get the response we need to remember to which platform types
   * the challenge was sent. This method encodes the set of platform types into a string that can be given to the client.
   *
   * @param platformTypes
   *          Destination platform types of the challenge (never null, but can be empty).
   * @return A few digits that each represent a platform type, or "" if platformTypes is empty.
   */
  public static String encodePlatformTypes(final Set<CrontoHandler.PlatformType> platformTypes) {

    // CollectionUtils.isEmpty also treats null as empty, so a null set gives "" as well.
    if (CollectionUtils.isEmpty(platformTypes)) {
      return "";
    }

    final List<String> codes = new ArrayList<>(platformTypes.size());
    for (final CrontoHandler.PlatformType pt : platformTypes) {
      // This fails only if PlatformType has a value with no matching constant in
      // CrontoEnginePlatformCode.
      final CrontoEnginePlatformCode crontoEnginePC = TYPE_CONVERSION.get(pt);
      if (crontoEnginePC == null) {
        throw new IllegalStateException("No CrontoEnginePlatformCode for " + pt);
      }
      codes.add(Integer.toString(crontoEnginePC.getPlatformCode()));
    }

    // If we always sort, we can compare encoded platform types without decoding
    Collections.sort(codes);

    // Single digits sort the same as text and as numbers, so {ANDROID, STANDALONE, IOS} always
    // gives "012".
    return StringUtils.join(codes, "");
  }

  /**
   * The reverse of {@link #encodePlatformTypes}.
   *
   * @param asString
   *          The encoded platform types (never null).
   * @return A non-null set of the platform types the given string refers to.
   */
  public static Set<CrontoHandler.PlatformType> decodePlatformTypes(final String asString) {
    // EnumSet collapses duplicates, so "11" decodes to {IOS} and re-encodes to "1".
    final Set<CrontoHandler.PlatformType> asSet = EnumSet.noneOf(CrontoHandler.PlatformType.class);

    // No transport codes means empty list, not an error
    if (StringUtils.isEmpty(asString)) {
      return asSet;
    }

    // Each character is a single-digit platform code
    for (int i = 0; i < asString.length(); i++) {
      // Non-digits such as '-' or 'a' throw here. Digits 7 to 9 parse but fail the lookup below.
      final int code = parseCrontoPlatformCodeCharacterToInt(asString.charAt(i));
      final Optional<CrontoHandler.PlatformType> type = getPlatformTypeFromCode(code);
      if (type.isEmpty()) {
        throw new FailureException("Parsing cronto platform code to an integer failed. Invalid platform code: " + code);
      }
      asSet.add(type.get());
    }

    return asSet;
  }

  private static int parseCrontoPlatformCodeCharacterToInt(final char crontoPlatformCodeCharacter) {
    // Integer.parseInt also accepts non-ASCII decimal digits, so such characters yield codes too.
    try {
      return Integer.parseInt(Character.toString(crontoPlatformCodeCharacter));
    } catch (final NumberFormatException e) {
      throw new FailureException("Parsing cronto platform code to an Integer failed."
          + " Illegal character(s) in string representation: " + crontoPlatformCodeCharacter, e);
    }
  }

}
