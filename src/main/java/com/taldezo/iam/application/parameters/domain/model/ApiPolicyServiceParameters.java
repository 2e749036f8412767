/*
 * Carries the web-app settings for the API policy service. It adds no fields and passes all five
 * constructor arguments unchanged to WebAppParameters, so it differs from its siblings only in the
 * module it reports.
 */
package com.taldezo.iam.application.parameters.domain.model;

import com.taldezo.iam.system.module.IamModule;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;

import java.nio.file.Path;
import java.util.List;

@Value
@ToString
@EqualsAndHashCode(callSuper = true)
public class ApiPolicyServiceParameters extends WebAppParameters {

    public ApiPolicyServiceParameters(String urlPath, List<Log4jConfig> log4jConfigs, String applicationListener,
                                      List<Path> classpath, List<Path> classpathExtension) {
        super(urlPath, log4jConfigs, applicationListener, classpath, classpathExtension);
    }

    /**
     * This constant is the only thing that sets this type apart from a bare web-app parameter set.
     */
    @Override
    public IamModule module() {
        return IamModule.API_POLICY_SERVICE;
    }

}
