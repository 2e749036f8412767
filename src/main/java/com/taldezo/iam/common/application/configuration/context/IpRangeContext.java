/*
 * Pairs a list of IPv4 addresses or ranges with one configuration context name, for use as a
 * single mapping entry of the IP address context extractor. Validation and activation follow
 * separate paths. The static checkIpRangesSyntax checks the raw configured list before any
 * instance is used and rejects blank or unparsable entries. afterConfigActivation loads the same
 * entries into an IpRestrictionHelper. isIpInRange depends on that helper, so activation must run
 * before any matching.
 */
package com.taldezo.iam.common.application.configuration.context;

import com.taldezo.iam.core.misc.util.ip.IpRestrictionHelper;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Plugin(
        displayName = "IP Range Context",
        description = "An IP address to context name mapping."
)
@NoArgsConstructor
@SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
public class IpRangeContext {

    @StringListProperty(
            optional = true,
            displayName = "IP Ranges",
            description = "<p>A list of IP ranges resulting in the specified context if they match the client IP.\n" +
                    "The following notations of IPs and IP ranges are supported:</p>\n" +
                    "<table>\n" +
                    "<tr><td>Single IPv4:</td><td> xxx.xxx.xxx.xxx</td></tr>\n" +
                    "<tr><td>IPv4-Range (CIDR notation):</td><td> xxx.xxx.xxx.xxx/n</td></tr>\n" +
                    "<tr><td>IPv4-Range (subnet mask):</td><td> xxx.xxx.xxx.xxx/mmm.mmm.mmm.mmm</td></tr>\n" +
                    "</table>",
            exampleElements = {"192.168.123.4", "192.168.123.0/24", "192.168.123.0/255.255.255.0"}
    )
    private List<String> ipRanges;
    /**
     * Must equal the name of the ipRanges field, because the validator reads the configured list
     * through this name and reports violations against it.
     */
    private static final String IP_RANGES_FIELD = "ipRanges";

    @StringProperty(
            optional = false,
            description = "The resulting configuration context identifier if the client IP matches the configured IP ranges.<br>\n" +
                    "Use \"[DEFAULT]\" to explicitly return the default context.\n",
            exampleValues = {
                    "CTX1",
                    "EXT",
                    "[DEFAULT]"
            }
    )
    private String configurationContext;

    /**
     * Not a configuration property; it is null until afterConfigActivation creates it.
     */
    private IpRestrictionHelper ipHelper;

    /**
     * Sets only the two configured values and leaves ipHelper unset, so an instance built this way
     * still needs afterConfigActivation before isIpInRange works.
     */
    @Builder
    public IpRangeContext(List<String> ipRanges,
                          String configurationContext) {
        this.ipRanges = ipRanges;
        this.configurationContext = configurationContext;
    }

    @AfterConfigActivation
    void afterConfigActivation() throws InitializeException {
        // A fresh helper on every activation replaces the previous one, so ranges from an earlier
        // activation are not carried over.
        ipHelper = new IpRestrictionHelper();
        // With no ranges configured the helper stays without any added address or range, and
        // activation still succeeds.
        if (ipRanges == null) {
            // property is optional
            return;
        }
        for (String ipOrRange : ipRanges) {
            try {
                ipHelper.addIpOrRange(ipOrRange);
            } catch (IllegalArgumentException e) {
                // Parse failures become an InitializeException whose message names the offending
                // entry, so activation stops at the first bad entry.
                throw new InitializeException("Invalid syntax for allowed IP address/range: " + ipOrRange, e);
            }
        }
    }

    /**
     * Validates the property <i>ipRanges</i>.
     *
     * @param pc                     Plugin configuration.
     * @param env                    Plugin configuration environment.
     * @param context                Plugin configuration context.
     * @param validationEnvironment  environment this validation is executed in.
     * @throws PropertyConstraintViolationException if the syntax is erroneous or an element is blank;
     * @throws PropertyTypeMismatchException        if the property value has an unexpected type
     */
    @SuppressWarnings("unused")
    @ConfigurationValidator
    public static void checkIpRangesSyntax(PluginConfiguration pc,
                                           ConfigurationEnvironment env,
                                           ConfigurationContext context,
                                           Environment validationEnvironment)
            throws PropertyConstraintViolationException, PropertyTypeMismatchException {
        // Reads the configured value straight from the plugin configuration for the given
        // environment and context, since this static check runs without an instance.
        List<String> ipOrRanges = pc.getSimpleListPropertyConfigurationValue(IP_RANGES_FIELD, env, context);
        if (ipOrRanges == null) {
            // property is optional
            return;
        }
        // A throwaway helper that runs each entry through the same addIpOrRange call used at
        // activation, so syntax errors are reported during validation.
        IpRestrictionHelper restrictionsHelper = new IpRestrictionHelper();
        for (String ipOrRange : ipOrRanges) {
            // Blank entries are rejected here rather than passed to the helper, and the first
            // invalid or blank entry ends validation with its own message.
            if (StringUtils.isNotBlank(ipOrRange)) {
                try {
                    restrictionsHelper.addIpOrRange(ipOrRange);
                } catch (IllegalArgumentException e) {
                    throw new PropertyConstraintViolationException(IP_RANGES_FIELD, pc, env, context,
                            "Invalid syntax: " + ipOrRange, e);
                }
            } else {
                throw new PropertyConstraintViolationException(IP_RANGES_FIELD, pc, env, context,
                        "Elements must not be blank. ");
            }
        }
    }
    /**
     * Delegates matching to the helper built in afterConfigActivation and expects it to exist. The
     * extractor calls this once per mapping with the client IP string.
     */
    public boolean isIpInRange(String ip) {
        return ipHelper.isIpAllowed(ip);
    }

    /**
     * Returns the raw configured identifier, which may be "[DEFAULT]"; the extractor turns it into
     * a ConfigurationContext.
     */
    public String getConfigurationContext() {
        return configurationContext;
    }
}
