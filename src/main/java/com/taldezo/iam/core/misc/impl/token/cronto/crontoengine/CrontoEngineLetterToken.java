/*
 * Wraps a persisted token bean as a Cronto LETTER token and stores allowed platforms (element 5),
 * a nonce (6), the number of allowed activations (8) and the last printing time (10) in the bean's
 * generic string slots. Printing options are held only in memory: they come from the first token
 * assignment's order options until they are set explicitly. When a nonce is present, the
 * activation challenge and its printable cryptogram are rebuilt on demand from the user key, the
 * account id and the nonce.
 */
package com.taldezo.iam.core.misc.impl.token.cronto.crontoengine;

import com.taldezo.iam.core.domain.model.cronto.challenge.crontoengine.CrontoEngineActivation1Challenge;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.cronto.Cryptogram;
import com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoEnginePlatformType;
import com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoEngineUtils;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoLetterToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoToken;
import com.taldezo.iam.core.misc.persistency.token.TokenAssignment;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.google.common.base.Strings;

import java.util.Date;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class CrontoEngineLetterToken extends CrontoEngineToken implements CrontoLetterToken {

    /**
     * Null until first read or set, and never written to the bean.
     */
    private Set<String> printingOptions; // can be specified temporarily at time of printing


    private CrontoEngineLetterToken(TokenBean delegate) {
        super(delegate);
    }


    public static CrontoEngineLetterToken createCrontoEngineLetterToken(TokenBean delegate) {
        CrontoEngineLetterToken wrap = new CrontoEngineLetterToken(delegate);
        wrap.initialize(CrontoToken.CrontoSubtype.LETTER);
        return wrap;
    }


    @Override
    public Set<CrontoHandler.PlatformType> getAllowedPlatforms() {
        // CrontoEnginePlatformType turns the platform set into one string and back.
        return CrontoEnginePlatformType.decodePlatformTypes(getGenericDataElement5());
    }


    @Override
    public void setAllowedPlatforms(Set<CrontoHandler.PlatformType> allowed) {
        setGenericDataElement5(CrontoEnginePlatformType.encodePlatformTypes(allowed));
    }


    @Override
    public Optional<Integer> getNumAllowedActivations() {
        // A null slot gives empty; a non-numeric value, including an empty string, makes parseInt
        // throw NumberFormatException.
        return Optional.ofNullable(getGenericDataElement8()).map(Integer::parseInt);
    }


    @Override
    public void setNumAllowedActivations(int numAllowedActivations) {
        // -1 stores null, which getNumAllowedActivations reports as empty.
        String str = numAllowedActivations == -1 ? null : String.valueOf(numAllowedActivations);
        setGenericDataElement8(str);
    }


    @Override
    public Set<String> getPrintingOptions() {
        // Filled lazily once; with no assignment an empty mutable set is cached, and a later
        // setPrintingOptions replaces whatever was cached.
        if (printingOptions == null) {
            TokenAssignment ta = getTokenAssignment();
            printingOptions = ta == null ? new HashSet<>() : ta.getOrderOptions();
        }
        return printingOptions;
    }


    @Override
    public void setPrintingOptions(Set<String> options) {
        this.printingOptions = options;
    }


    public void setNonce(String nonce) {
        setGenericDataElement6(nonce);
    }


    public String getNonce() {
        return getGenericDataElement6();
    }


    public Cryptogram getCryptogramForPrinting(CrontoEngineUtils crontoEngineUtils) {
        CrontoEngineActivation1Challenge challenge = getActivationChallenge(crontoEngineUtils);
        // Null when no challenge can be built because no nonce is stored.
        return challenge == null ? null : challenge.getCryptogramForPrinting();
    }


    public CrontoEngineActivation1Challenge getActivationChallenge(CrontoEngineUtils crontoEngineUtils) {
        // A blank nonce returns null instead of building a challenge.
        if (StringUtils.isBlank(getNonce())) {
            return null;
        }
        return crontoEngineUtils.constructActivationChallenge(getUserKey(), getAccountId(), getNonce());
    }


    @Override
    public Optional<Date> getLastPrintingDate() {
        if (!Strings.isNullOrEmpty(getGenericDataElement10())) {
            // Element 10 holds epoch milliseconds as written by updatePrintingDate; a non-numeric
            // value makes Long.parseLong throw.
            return Optional.of(new Date(Long.parseLong(getGenericDataElement10())));
        }
        return Optional.empty();
    }


    @Override
    public void updatePrintingDate() {
        // Records the current time as epoch milliseconds.
        setGenericDataElement10(String.valueOf(new Date().getTime()));
    }


    @Override
    public String toString() {
        return "Cronto letter " + super.toString();
    }
}
