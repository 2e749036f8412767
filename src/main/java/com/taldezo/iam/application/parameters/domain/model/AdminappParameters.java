/*
 * Holds the web-app settings for the admin application. It adds a list of layout directories to
 * the fields kept by the WebAppParameters superclass, and it reports ADMINAPP as its module.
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
public class AdminappParameters extends WebAppParameters {

    /**
     * The constructor stores this list as passed, with no null check or copy here.
     */
    List<Path> layoutDirectories;

    public AdminappParameters(String urlPath, List<Log4jConfig> log4jConfigs, String applicationListener,
                              List<Path> classpath, List<Path> classpathExtension, List<Path> layoutDirectories) {
        super(urlPath, log4jConfigs, applicationListener, classpath, classpathExtension);
        this.layoutDirectories = layoutDirectories;
    }

    @Override
    public IamModule module() {
        return IamModule.ADMINAPP;
    }

}
