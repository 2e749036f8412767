/*
 * Converts between Vasco Cronto numeric platform codes and the generic PlatformType values in both
 * directions, and between sets of types and a comma-separated code string. One enum pairs each
 * code with its type. Two lookup maps are built from it when the class loads, and every conversion
 * method reads one of them. encodePlatformTypes calls encodePlatformType for each entry, and
 * decodePlatformTypes parses each token and looks it up in the code map.
 */
package com.taldezo.iam.core.misc.impl.cronto.vascocronto;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.misc.cronto.CrontoHandler.PlatformType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import static java.util.Optional.ofNullable;
import static java.util.stream.Collectors.toMap;

public final class VascoCrontoPlatformType {
    /**
     * HTML list of the codes for use in descriptive text; it repeats the enum below and is not
     * read by the conversion methods here.
     */
    public static final String PLATFORM_TYPE_LIST =
            "<ul>" +
                    "<li><b>0</b>: DIGIPASS 760</li>" +
                    "<li><b>3</b>: iOS</li>" +
                    "<li><b>7</b>: Android</li>" +
                    "<li><b>11</b>: Windows phone</li>" +
                    "<li><b>13</b>: Blackberry</li>" +
                    "<li><b>5</b>: jailbroken iOS</li>" +
                    "<li><b>9</b>: rooted Android</li>" +
                    "</ul>";

    private static final char LIST_SEPARATOR = ',';

    /**
     * Each code and each type appears only once, which the two toMap collectors depend on: a
     * repeat would make toMap throw IllegalStateException when the class loads.
     */
    public enum VascoCrontoPlatformCode {
        DIGIPASS760(0, PlatformType.STANDALONE),
        IOS(3, PlatformType.IOS),
        ROOTED_IOS(5, PlatformType.ROOTED_IOS),
        ANDROID(7, PlatformType.ANDROID),
        ROOTED_ANDROID(9, PlatformType.ROOTED_ANDROID),
        WINDOWS_PHONE(11, PlatformType.WINDOWS),
        BLACKBERRY(13, PlatformType.BLACKBERRY),
        ;

        private final int platformCode;
        private final PlatformType platformType;

        VascoCrontoPlatformCode(int platformCode, PlatformType platformType) {
            this.platformCode = platformCode;
            this.platformType = platformType;
        }

        public int getPlatformCode() {
            return platformCode;
        }

        public PlatformType getPlatformType() {
            return platformType;
        }
    }

    private VascoCrontoPlatformType() {
        //do not instantiate
    }

    /**
     * Maps a type to its enum constant and is used only when encoding.
     */
    private static final Map<PlatformType, VascoCrontoPlatformCode> TYPE_CONVERSION =
            Arrays.stream(VascoCrontoPlatformCode.values())
                    .collect(toMap(
                            VascoCrontoPlatformCode::getPlatformType, Function.identity()));

    /**
     * Maps a code to its type and is used by getPlatformTypeFromCode and decodePlatformTypes; the
     * int argument is boxed for the lookup.
     */
    private static final Map<Integer, PlatformType> CODE_CONVERSION =
            Arrays.stream(VascoCrontoPlatformCode.values())
                    .collect(toMap(
                            VascoCrontoPlatformCode::getPlatformCode, VascoCrontoPlatformCode::getPlatformType));

    public static Optional<PlatformType> getPlatformTypeFromCode(int code) {
        // An unknown code, for example 4, gives an empty Optional rather than an exception.
        return ofNullable(CODE_CONVERSION.get(code));
    }

    /**
     * Encodes platform-types as list of comma-separated platform codes.
     *
     * @param asSet the platform-types to convert to a string
     * @return the encoded value, never {@code null}
     */
    public static String encodePlatformTypes(Set<PlatformType> asSet) {
        // A null set and an empty set both encode to the empty string.
        if (CollectionUtils.isEmpty(asSet)) {
            return "";
        }

        List<String> codes = new ArrayList<>(asSet.size());
        for (PlatformType pt : asSet) {
            // Throws IllegalArgumentException for a type with no Vasco code, so a partly encoded
            // list is never returned.
            VascoCrontoPlatformCode vascoPC = encodePlatformType(pt);
            codes.add(Integer.toString(vascoPC.getPlatformCode()));
        }

        // Codes are sorted as strings, not numbers, so {IOS, WINDOWS} gives "11,3"; the output
        // order does not depend on the set's iteration order.
        Collections.sort(codes);
        return StringUtils.join(codes, LIST_SEPARATOR);
    }

    public static VascoCrontoPlatformCode encodePlatformType(PlatformType platformType) {
        VascoCrontoPlatformCode vascoPlatformCode = TYPE_CONVERSION.get(platformType);
        if (vascoPlatformCode == null) {
            throw new IllegalArgumentException("No VascoCrontoPlatformCode for " + platformType);
        }
        return vascoPlatformCode;
    }

    public static Set<PlatformType> decodePlatformTypes(String asString) {
        // EnumSet keeps the result in PlatformType declaration order, whatever the order of codes
        // in the string.
        Set<PlatformType> asSet = EnumSet.noneOf(PlatformType.class);

        // Null, empty or whitespace-only input decodes to an empty set.
        if (StringUtils.isBlank(asString)) {
            return asSet;
        }

        // StringUtils.split drops empty tokens, so "3,,7" yields only 3 and 7.
        String[] codes = StringUtils.split(asString, LIST_SEPARATOR);
        for (String code : codes) {
            asSet.add(CODE_CONVERSION.get(
                    parseCrontoPlatformCodeStringToInt(code)));
        }
        return asSet;
    }

    private static int parseCrontoPlatformCodeStringToInt(String crontoPlatformCodeString) {
        try {
            // Integer.parseInt does not trim, so a token such as " 3" fails here and is reported
            // as a FailureException naming the offending text.
            return Integer.parseInt(crontoPlatformCodeString);
        } catch (NumberFormatException e) {
            throw new FailureException("Parsing cronto platform code to an integer failed. Illegal character(s) in string representation: " + crontoPlatformCodeString, e);
        }
    }
}
