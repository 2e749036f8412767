/*
 * Settings for the login web app: the shared web-app fields go to WebAppParameters, and this class
 * adds layout directories, optional UI paths and two boolean flags. It reports itself as the
 * LOGINAPP module, and its equality includes the superclass fields.
 */
package com.taldezo.iam.application.parameters.domain.model;

import com.taldezo.iam.system.module.IamModule;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

@Value
@Accessors(fluent = true)
@EqualsAndHashCode(callSuper = true)
public class LoginappParameters extends WebAppParameters {
	@NonNull
	List<Path> layoutDirectories;
	Path layoutWorkDir;
	Path uiCustomizations;
	Path uiResourceSetBasePath;
	boolean allowEqualsInValue;
	boolean allowHttpSepsInV0;

	public LoginappParameters(String urlPath, List<Log4jConfig> log4jConfigs, String applicationListener,
			List<Path> classpath, List<Path> classpathExtension, List<Path> layoutDirectories, Path uiCustomizations,
			Path uiResourceSetBasePath, Path layoutWorkDir, boolean allowEqualsInValue, boolean allowHttpSepsInV0) {

		// The first five arguments go to the superclass constructor, which must run before any
		// field here is set.
		super(urlPath, log4jConfigs, applicationListener, classpath, classpathExtension);
		// Only layoutDirectories is null-checked, so the three Path fields may be null.
		this.layoutDirectories = Objects.requireNonNull(layoutDirectories);
		this.layoutWorkDir = layoutWorkDir;
		this.uiCustomizations = uiCustomizations;
		this.uiResourceSetBasePath = uiResourceSetBasePath;
		this.allowEqualsInValue = allowEqualsInValue;
		this.allowHttpSepsInV0 = allowHttpSepsInV0;
	}

	@Override
	public IamModule module() {
		return IamModule.LOGINAPP;
	}

	/**
	 * Returns null as Optional.empty(), while layoutWorkDir has no wrapper and can return null.
	 */
	public Optional<Path> uiCustomizations() {
		return Optional.ofNullable(uiCustomizations);
	}

	public Optional<Path> uiResourceSetBasePath() {
		return Optional.ofNullable(uiResourceSetBasePath);
	}
}
