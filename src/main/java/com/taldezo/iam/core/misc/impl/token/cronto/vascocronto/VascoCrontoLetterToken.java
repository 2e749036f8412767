/*
 * Models a Cronto activation letter token: allowed platforms are encoded into element 5, the
 * activation limit into 8, the secure channel message into 6, the challenge into 2 and the last
 * printing time into 10. The activation message and challenge are read together to build the
 * activation challenge whose cryptogram is printed. Printing options come from the first
 * assignment's order options and are cached in memory.
 */
package com.taldezo.iam.core.misc.impl.token.cronto.vascocronto;

import com.taldezo.iam.core.domain.model.cronto.challenge.vascocronto.SecureChannelMessage;
import com.taldezo.iam.core.domain.model.cronto.challenge.vascocronto.VascoCrontoActivation1Challenge;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.cronto.Cryptogram;
import com.taldezo.iam.core.misc.impl.cronto.vascocronto.VascoCrontoPlatformType;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoLetterToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoToken;
import com.taldezo.iam.core.misc.persistency.token.TokenAssignment;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;
import com.google.common.base.Strings;

import java.util.Date;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * A VASCO Cronto letter.
 */
public class VascoCrontoLetterToken extends VascoCrontoToken implements CrontoLetterToken {
    /**
     * Null until first read or set; after that it holds the cached options, which nothing here
     * writes back to the bean.
     */
    private Set<String> printingOptions;

    private VascoCrontoLetterToken(final TokenBean delegate) {
        super(delegate);
    }

    public static VascoCrontoLetterToken createVascoCrontoLetterToken(final TokenBean delegate) {
        final VascoCrontoLetterToken token = new VascoCrontoLetterToken(delegate);
        // Stamps LETTER as the subtype and assigns a random serial ID when the bean lacks one.
        token.initialize(CrontoToken.CrontoSubtype.LETTER);
        return token;
    }

    @Override
    public Set<CrontoHandler.PlatformType> getAllowedPlatforms() {
        return VascoCrontoPlatformType.decodePlatformTypes(getGenericDataElement5());
    }

    @Override
    public void setAllowedPlatforms(final Set<CrontoHandler.PlatformType> allowed) {
        setGenericDataElement5(VascoCrontoPlatformType.encodePlatformTypes(allowed));
    }

    @Override
    public Optional<Integer> getNumAllowedActivations() {
        String data = getGenericDataElement8();
        // An unset element 8 yields empty; a stored non-numeric value throws NumberFormatException
        // when the Optional is mapped.
        return Optional.ofNullable(data).map(Integer::parseInt);
    }

    @Override
    public void setNumAllowedActivations(final int numAllowedActivations) {
        // -1 clears the limit, so getNumAllowedActivations then returns empty.
        final String str = numAllowedActivations == -1 ? null : String.valueOf(numAllowedActivations);
        setGenericDataElement8(str);
    }

    @Override
    public Set<String> getPrintingOptions() {
        if (printingOptions == null) {
            final TokenAssignment ta = getTokenAssignment();
            // With no assignment a new empty set is cached, so later reads return that same set.
            printingOptions = (ta == null ? new HashSet<>() : ta.getOrderOptions());
        }
        return printingOptions;
    }

    @Override
    public void setPrintingOptions(final Set<String> printingOptions) {
        this.printingOptions = printingOptions;
    }

    public VascoCrontoActivation1Challenge getActivationChallenge() {
        final String message = getGenericDataElement6();
        // Returns null when no activation message has been stored; the challenge from element 2
        // may still be null.
        return message == null ? null : new VascoCrontoActivation1Challenge(SecureChannelMessage.secureChannelMessage(message), getChallenge());
    }

    public void setActivationMessage(final SecureChannelMessage message) {
        setGenericDataElement6(message.getMessage());
    }

    public void setChallenge(final String challenge) {
        setGenericDataElement2(challenge);
    }

    public String getChallenge() {
        return getGenericDataElement2();
    }

    @Override
    public Optional<Date> getLastPrintingDate() {
        if (Strings.isNullOrEmpty(getGenericDataElement10())) {
            return Optional.empty();
        }
        // Element 10 holds milliseconds since the epoch, as written by updatePrintingDate.
        return Optional.of(new Date(Long.parseLong(getGenericDataElement10())));
    }

    @Override
    public void updatePrintingDate() {
        setGenericDataElement10(String.valueOf(new Date().getTime()));
    }

    @Override
    public String toString() {
        return "Cronto letter " + super.toString();
    }

    public Cryptogram getCryptogramForPrinting() {
        VascoCrontoActivation1Challenge challenge = getActivationChallenge();
        // Null when no activation message exists, since there is then no challenge to print.
        return challenge == null ? null : challenge.getCryptogramForPrinting();
    }

    public static TokenDataProvider.TokenFilter getLetterTokenFilter() {
        // Selects tokens of the VASCOCRONTO type name whose element 1 is LETTER.
        return new TokenDataProvider.TokenFilter()
        .filterType(KnownTokenTypes.VASCOCRONTO.name())
        .filterGenericDataElement1(CrontoToken.CrontoSubtype.LETTER.name());
    }
}
