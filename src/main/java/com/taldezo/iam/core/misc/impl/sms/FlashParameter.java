/*
 * Holds the name and value of one request parameter that an SMS gateway adds when a flash message
 * is requested. getAttribute turns the two configured strings into an Apache HttpCore
 * BasicNameValuePair. Whether the pair is added is up to the calling gateway, since the plugin
 * description says no parameter is added without flash. The builder and the two-argument
 * constructor set the same two fields that the plugin framework fills through the annotations.
 */
package com.taldezo.iam.core.misc.impl.sms;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.apache.hc.core5.http.message.BasicNameValuePair;

@Plugin(description = "In case of a flash message, a fixed parameter is added to the request. " +
        "If no flash is requested, no parameter is added at all.")
public final class FlashParameter {
    /**
     * Required in the plugin configuration; instances made with the builder or constructor are not
     * checked and can hold null.
     */
    @StringProperty(description = "Name of the parameter to add when flash is used.",
            exampleValues = {"MsgType", "flash"}, optional = false)
    private String parameterName;

    @StringProperty(description = "Value of the parameter to add when flash is used.",
            exampleValues = {"Flash", "1"}, optional = false)
    private String parameterValue;

    /**
     * Builds a new pair from the current fields on every call; package-private, so only classes in
     * this package can obtain it.
     */
    BasicNameValuePair getAttribute() {
        return new BasicNameValuePair(this.parameterName, this.parameterValue);
    }

    @SuppressFBWarnings(justification = "generated code")
    public static FlashParameterBuilder builder() {
        return new FlashParameterBuilder();
    }

    @SuppressFBWarnings(justification = "generated code")
    public FlashParameter() {
    }

    @SuppressFBWarnings(justification = "generated code")
    public FlashParameter(String parameterName, String parameterValue) {
        this.parameterName = parameterName;
        this.parameterValue = parameterValue;
    }

    /**
     * Each build() returns a new FlashParameter from the values set so far, so one builder can be
     * reused.
     */
    @SuppressFBWarnings(justification = "generated code")
    public static class FlashParameterBuilder {
        @SuppressFBWarnings(justification = "generated code")
        private String parameterName;
        @SuppressFBWarnings(justification = "generated code")
        private String parameterValue;

        @SuppressFBWarnings(justification = "generated code")
        FlashParameterBuilder() {
        }

        @SuppressFBWarnings(justification = "generated code")
        public FlashParameterBuilder parameterName(final String parameterName) {
            this.parameterName = parameterName;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public FlashParameterBuilder parameterValue(final String parameterValue) {
            this.parameterValue = parameterValue;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public FlashParameter build() {
            return new FlashParameter(this.parameterName, this.parameterValue);
        }

        @SuppressFBWarnings(justification = "generated code")
        @Override
        public String toString() {
            return "FlashParameter.FlashParameterBuilder(parameterName=" + this.parameterName + ", parameterValue=" + this.parameterValue + ")";
        }
    }
}
