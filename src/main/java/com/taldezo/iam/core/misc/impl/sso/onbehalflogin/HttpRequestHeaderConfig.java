/*
 * Holds one configured request header for on-behalf login steps: a fixed name and a value that may
 * contain ${variable} references. getValueWithTemplatesStubstituted resolves the value against a
 * caller-supplied map on each call and leaves the stored template as it is.
 */
package com.taldezo.iam.core.misc.impl.sso.onbehalflogin;

import com.taldezo.iam.core.misc.util.TemplateUtils;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(displayName = "Request Header", description = "HTTP-Header definitions for on-behalf-login steps.")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class HttpRequestHeaderConfig {

    @StringProperty(optional = false, description = "The name of the header.", exampleValues = {"accept-language"})
    private String name;

    @StringProperty(optional = false, description = "The value of the header. It can contain fixed strings and/or a variables from the identity propagation," +
            " referenced as ${variable-name}.",
            exampleValues = {"en", "${language}"})
    private String value;

    public String getName() {
        return name;
    }

    /**
     * Delegates to TemplateUtils.replaceFromMap with the stored value as the template, so the same
     * config can serve many requests with different maps.
     */
    public String getValueWithTemplatesStubstituted(Map<String, Object> templateValues) {
        return TemplateUtils.replaceFromMap(value, templateValues);
    }
}
