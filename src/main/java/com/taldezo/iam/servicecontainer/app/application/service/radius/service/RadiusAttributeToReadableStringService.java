package com.taldezo.iam.servicecontainer.app.application.service.radius.service;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.servicecontainer.app.application.service.radius.RadiusAttribute;
import com.taldezo.iam.servicecontainer.app.application.service.radius.RadiusAttributeValueSetter;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.context.IamRadiusServerContext;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.internal.tinyradius.TinyRadiusServerAttribute;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAttribute;

import java.util.function.Function;

/**
 * Creates string representations of Radius attribute objects, and addresses some issues with proper
 * conversion of attributes. Prefer this class to {@link IamRadiusServerAttribute#toString()} so you don't leak sensible
 * Radius information in your logs or UI, and an incorrectly documented Radius dictionary will not cause
 * {@link IllegalArgumentException}s anywhere.
 */
public final class RadiusAttributeToReadableStringService
{
    private static final ELogger LOG = ELoggerFactory.getLogger(RadiusAttributeToReadableStringService.class);

    /**
     * Creates a human-readable representation of an attribute.
     * @param attribute    the instance of the {@link IamRadiusServerAttribute} representing the
     *                     attribute object.
     * @param radiusAttribute
     *                     the dictionary attribute information. Determines if the attribute value should be converted
     *                     into a {@link RadiusAttributeValueSetter#NAMED_VALUE named} as opposed to a normal string.
     * @return The human readable representation of the attribute, suitable for logging and UI.
     */
    public static String toSensitiveString(final IamRadiusServerAttribute attribute, final RadiusAttribute radiusAttribute)
    {
        // This is an ugly hack to deal with tiny radius' inadequacies. At best tiny radius should return
        // the NamedValue name associated with the setValue number, not just the integer setValue.
        // To get this string we check if the setValue has been set as a named setValue, otherwise
        // fall back to toString, though then the redirected output will be numerical only.
        if (attribute instanceof TinyRadiusServerAttribute)
        {
            TinyRadiusServerAttribute tinyRadiusAttr = (TinyRadiusServerAttribute)attribute;
            try
            {
                // The result has the form "<name> - <readable value>", for example "Service-Type -
                // <resolved name>" when the value is a named value.
                return tinyRadiusAttr.name() + " - " +
                       radiusAttribute.asReadableString(tinyRadiusAttr.value().bytes(), nameResolver(radiusAttribute));
            }
            catch (RuntimeException e)
            {
                // Deliberately leave this exception unpropagated as to-string operations are
                // generally expected to yield something and not throw trivial exceptions.
                LOG.info("Could not convert attribute " + radiusAttribute.name() +
                               " to a human readable string: " + e.getMessage(), e);
                return attribute.toString();
            }
        }
        else
        {
            return attribute.toString();
        }
    }

    /**
     * For NAMED_VALUE attributes, the numeric value is mapped to its dictionary name. For other
     * attributes, the function ignores the value and always returns the attribute's own name.
     */
    private static Function<Long, String> nameResolver(final RadiusAttribute radiusAttribute)
    {
        return (radiusAttribute.conversionType() == RadiusAttributeValueSetter.NAMED_VALUE)
               ? IamRadiusServerContext.toNameFromValue(radiusAttribute.info())
               : ignored -> radiusAttribute.info().name();
    }

    /**
     * Static helper only. The AssertionError also stops creation through reflection.
     */
    private RadiusAttributeToReadableStringService()
    {
        throw new AssertionError();
    }
}
