/*
 * Adds one RADIUS attribute to an access response, taking its value from a named entry in the
 * authenticated user's context data. modifyResponse first checks that authentication succeeded and
 * that the entry exists, then asks the configured RadiusAttribute to turn the raw value into an
 * attribute. Only when that conversion yields an attribute is it logged and appended to the
 * response; every other path logs and leaves the response untouched. The two package-private
 * setters let tests set the attribute and the field without the builder.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.radius;

import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.servicecontainer.app.application.service.radius.RadiusAttribute;
import com.taldezo.iam.servicecontainer.app.application.service.radius.RadiusResponseModifier;
import com.taldezo.iam.servicecontainer.app.application.service.radius.service.RadiusAttributeToReadableStringService;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAccessRequest;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerResponse;
import com.google.common.annotations.VisibleForTesting;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Adds an attribute to the RADIUS response packet. The value of the attribute is extracted from"
    + " a configurable context data field of the authenticated user.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class AddAuthenteeAttributeConfig implements RadiusResponseModifier {
    private static final ELogger LOG = ELoggerFactory.getLogger(AddAuthenteeAttributeConfig.class);

    @EnumProperty(
        description = "The attribute to add to the RADIUS response. "
            + "<p>The suffix of the attribute name gives a hint on the data type that this attribute expects in the context data field:"
            + "<ul>"
            + "<li><strong>NV</strong> a named value meaning one of a known set of well string keys as defined in the latest FreeRadius dictionary.</li>"
            + "<li><strong>STRING</strong> an UTF8 encoded string.</li>"
            + "<li><strong>INT</strong> a number that can be represented by 4 bytes.</li>"
            + "<li><strong>BYTES</strong> either a byte array or a base64 encoded string.</li>"
            + "<li><strong>IPV4</strong> either an IPv4 address object, a host name or a raw 4 bytes internet address.</li>"
            + "<li><strong>IPV6</strong> either an IPv6 address object, a host name or a raw 16 bytes internet address.</li>"
            + "<li><strong>DATE</strong> either a Date object or a number representing seconds since 1.1.1970.</li>"
            + "</ul>"
            + "</p>",
        optional = false
    )
    private RadiusAttribute radiusAttribute;

    @StringProperty(
        description = "The context data field to get the value from. If the context data does not contain this field, "
            + "the radius attribute will not be added.",
        optional = false)
    private String contextDataField;

    /**
     * When true, the log line shows only the attribute's name; when false, it shows the text
     * produced by RadiusAttributeToReadableStringService.toSensitiveString. The true default
     * belongs to the property annotation, while a Lombok-built instance that omits this value gets
     * false.
     */
    @BooleanProperty(
        description = "If true, only the attribute name (and not its value) will be logged. If false, "
            + "the attribute value will be logged.",
        optional = true,
        defaultValue = "true")
    private boolean isSensitive;

    @Override
    public void modifyResponse(
        IamRadiusServerResponse response, IamRadiusServerAccessRequest request, AuthenticationResult authResult) {

        // Because || short-circuits, the context data is only looked up after a successful
        // authentication; a failed authentication or a missing field ends here at debug level with
        // no attribute added.
        if (!authResult.authenticationSucceeded()
            || !authResult.getAuthentee().getContextDataContainer().containsKey(contextDataField)) {
            LOG.debug("modifyResponse() - NOT adding attribute " + radiusAttribute.name());
            return;
        }

        // The value is passed on untyped; turning it into the attribute's data type is left to
        // createAttribute.
        final Object objValue = authResult.getAuthentee().getContextDataContainer().get(contextDataField);
        // An empty Optional results in an info-level log and no change to the response, unlike the
        // debug-level skip above.
        radiusAttribute.createAttribute(objValue).ifPresentOrElse(
            a -> {
                LOG.info(
                    "modifyResponse() - adding attribute " + radiusAttribute.name() + ": "
                        + (isSensitive ? a.name() : RadiusAttributeToReadableStringService.toSensitiveString(a, radiusAttribute)));
                response.addAttribute(a);
            },
            () -> LOG.info("modifyResponse() - NOT adding attribute " + radiusAttribute.name())
        );
    }

    /**
     * Test-only setter; there is none for isSensitive, so tests must set that flag through the
     * builder or the constructor.
     */
    @VisibleForTesting
    void setRadiusAttribute(RadiusAttribute radiusAttribute) {
        this.radiusAttribute = radiusAttribute;
    }

    @VisibleForTesting
    void setContextDataField(String contextDataField) {
        this.contextDataField = contextDataField;
    }
}
