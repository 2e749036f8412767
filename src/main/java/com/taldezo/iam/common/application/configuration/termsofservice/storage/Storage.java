package com.taldezo.iam.common.application.configuration.termsofservice.storage;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.application.configuration.termsofservice.TermsOfServiceConfig;
import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * A storage storing and helping to evaluate the accepted terms of service tags of a user.
 */
public abstract class Storage {

    private final TermsOfServiceConfig termsOfServiceConfig;

    /**
     * The strategy string must match one of these labels exactly. Any other value throws a
     * ViolationException.
     */
    public static Storage createStorage(final TermsOfServiceConfig termsOfServiceConfig) {
        switch (termsOfServiceConfig.getStorageStrategy()) {
            case "Private property":
                return new PrivateStorage(termsOfServiceConfig);
            case "Shared property (comma-separated)":
                return new CommaSeparatedStorage(termsOfServiceConfig);
            case "Shared property (multi-value)":
                return new MultivalueStorage(termsOfServiceConfig);
            default:
                throw new ViolationException(
                        "Storage strategy " + LogUtil.quote(termsOfServiceConfig.getStorageStrategy()) + " unknown.");
        }
    }

    public Storage(final TermsOfServiceConfig termsOfServiceConfig) {
        this.termsOfServiceConfig = termsOfServiceConfig;
    }

    /**
     * Updates a {@link ContextData} with the ContextDataItem that represents the acceptance of the terms of service.
     *
     * @param contextData the context data of a user
     * @return the new context data containing the terms of service disclaimer tag
     */
    public abstract ContextData storeAcceptedToS(final ContextData contextData);

    /**
     * Checks if user has to accept the configured terms of service by inspecting the given property value.
     *
     * @param storedValue The stored value of the configured disclaimer property:
     *                    <ul>
     *                    <li>String with comma separated tokens</li>
     *                    <li>single String</li>
     *                    <li>List&lt;String&gt;</li>
     *                    </ul>
     * @return {@code true}, if the configured tag has not been accepted by the user, otherwise {@code false}
     */
    public boolean doesUserHaveToAcceptDisclaimer(final Object storedValue) {
        final Set<String> acceptedTags = Sets.newHashSet();
        // Null means nothing was accepted yet, so acceptance is required. Subclasses never receive
        // null here.
        if (storedValue != null) {
            acceptedTags.addAll(allAcceptedTags(storedValue));
        }
        // An exact match against the configured tag, after any timestamp suffix has been stripped.
        return !acceptedTags.contains(getTermsOfServiceConfig().getTag());
    }

    /**
     * Parses the stored value of the configured disclaimer property for tags.
     *
     * @param storedValue The stored value of the configured disclaimer property:
     *                    <ul>
     *                    <li>String with comma separated tokens</li>
     *                    <li>single String</li>
     *                    <li>List&lt;String&gt;</li>
     *                    </ul>
     *
     * @return The tags in the given value.
     */
    protected abstract Set<String> allAcceptedTags(final Object storedValue);

    protected String getTagStringToStore() {
        // Without a timestamp format, only the bare tag is stored. Otherwise, tag "tos2",
        // separator ";" and format "HHmm" at 09:30 give "tos2;0930". The time is taken at each
        // call.
        if (getTermsOfServiceConfig().getTimestampFormat() == null) {
            return getTermsOfServiceConfig().getTag();
        } else {
            return getTermsOfServiceConfig().getTag()
                    + getTermsOfServiceConfig().getTimestampSeparator()
                    + FastDateFormat.getInstance(termsOfServiceConfig.getTimestampFormat())
                    .format(System.currentTimeMillis());
        }
    }

    protected TermsOfServiceConfig getTermsOfServiceConfig() {
        return termsOfServiceConfig;
    }

    protected String parseTagFromStoredString(final String storedTagString) {
        // Cuts at the first separator, so "tos2;0930" becomes "tos2". A string without the
        // separator is returned whole after trimming. The tag itself must not contain the
        // separator, or stored and configured tags will not match.
        return StringUtils.substringBefore(storedTagString.trim(), termsOfServiceConfig.getTimestampSeparator());
    }
}
