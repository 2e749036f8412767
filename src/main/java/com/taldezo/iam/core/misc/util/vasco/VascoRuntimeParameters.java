/*
 * Configuration for the token verifier: two optional allow lists, for token types and application
 * names, and an optional time window that getKernelParms copies into the library's kernel
 * parameters. A null or empty list disables its check, so an unconfigured instance accepts every
 * token type and application name.
 */
package com.taldezo.iam.core.misc.util.vasco;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.vasco.utils.KernelParms;

import jakarta.annotation.Nullable;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;

@Plugin(description =
        "<p>Configuration settings of the Vasco Verifier.</p>")
@PluginLicenseRestriction(moduleAffiliation = "Digipass")
@Builder
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
@AllArgsConstructor
public class VascoRuntimeParameters {


    @StringListProperty(
            description =
                    "This list defines all allowed types of tokens. If a token of different type is tried to be imported, "
                          + "an error is thrown. If this property is not set, all types are allowed.",
            optional = true,
            exampleElements = {"DPGO1", "DPGO6", "DP100"})
    List<String> allowedTokenTypes;

    @StringListProperty(
            description =
                    "This list defines all allowed application of vasco " +
                            "tokens to be imported. The first application to match will be used for all tokens to be imported. "
                          + "If this property is not set, the first application given by the vacman controller is used.",
            optional = true)
    List<String> allowedApplicationNames;

    /**
     * With the formula in the description, 90 days of inactivity, 2 s drift per day and a 32 s
     * time step give 90*2*2/32 = 11.25, rounded up to 12.
     */
    @IntegerProperty(
            description = "<p>Determines the acceptable time difference (in time steps) between a vasco token " +
                    "and the host system during authentication. The duration of a time step is characteristic to the used vasco token model.</p>"
                          + "<p>The required number of time steps can be calculated as follows (rounded up to the next multiple of 2):" +
                    "<pre>"
                          + "((<i>Maximum period of inactivity in days</i> * <i>Maximum token clock drift per day)</i>) * 2) / <i>Time step of token</i>"
                          + "</pre>" +
                    "Where the maximum token clock drift per day is 2 seconds.</p>"
                          + "<p>If this property is not set, the vacman controller default of 100 is used.</p>",
            defaultValue = 23,
            optional = true,
            exampleValues = {4, 12, 16, 23}
    )
    Integer iTimeWindow; //semantic is owned by the vasco library; null means undefined


    KernelParms getKernelParms() {
        // A new KernelParms is built on each call, so changes to iTimeWindow are picked up and
        // callers get separate instances.
        KernelParms kernelParms = new KernelParms();
        // When unset, the parameter keeps whatever KernelParms starts with, so the library's own
        // default applies.
        if (iTimeWindow != null) {
            // parameter index 0 is the time window
            kernelParms.setParm(0, iTimeWindow);
        }
        return kernelParms;
    }

    boolean isTokenTypeValid(@Nullable  String type) {
        // With a non-empty list, a null or empty type is rejected and matching is exact via
        // List.contains; the list ["DPGO1"] accepts "DPGO1" but not "dpgo1" or "DPGO6".
        return allowedTokenTypes == null || allowedTokenTypes.isEmpty() ||
                (StringUtils.isNotEmpty(type) && allowedTokenTypes.contains(type));
    }

    boolean isValidApplicationName(String applicationName) {
        // Matches the name exactly against the list; unlike isTokenTypeValid, an empty name is not
        // rejected on its own and passes whenever the list is unrestricted.
        return allowedApplicationNames == null || allowedApplicationNames.isEmpty() ||
                allowedApplicationNames.contains(applicationName);
    }


}
