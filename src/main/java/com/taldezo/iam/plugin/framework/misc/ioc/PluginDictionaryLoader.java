/*
 * Builds a PluginDictionary once, when the loader is constructed. The classpath is scanned for
 * classes carrying the Plugin annotation, skipping the packages listed in ExcludedPackages, and
 * the result is kept for getPluginDictionary. The scan is timed, and its duration and class count
 * are logged.
 */
package com.taldezo.iam.plugin.framework.misc.ioc;

import com.taldezo.iam.base.infrastructure.reflection.ClasspathScanner;
import com.taldezo.iam.base.infrastructure.scanner.ExcludedPackages;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.google.common.base.Stopwatch;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Loads the {@link PluginDictionary}.
 */
public final class PluginDictionaryLoader {

	private static final ELogger LOG = ELoggerFactory.getLogger(PluginDictionaryLoader.class);

	public enum Option {
		/** Whether errors during class loading should be ignored; see {@link ClasspathScanner#getClassesWithAnnotation(Class, boolean)}. */
		IGNORE_CLASS_LOADING_ERRORS
	}

	private final PluginDictionary pluginDictionary;

	public PluginDictionaryLoader(Option... options) {
		Stopwatch stopwatch = Stopwatch.createStarted();
		// Set.of rejects duplicate and null elements, so passing the same option twice fails here
		// with an IllegalArgumentException. With no options at all, class loading errors are not
		// ignored.
		pluginDictionary = loadPluginDictionary(Set.of( options ).contains(Option.IGNORE_CLASS_LOADING_ERRORS));
		LOG.info(EDefaultLogType.GENERIC_LOG_TYPE,
			String.format("Config plugin loading completed (took %s ms) - [plugins: %s]", stopwatch.elapsed(TimeUnit.MILLISECONDS),
				pluginDictionary.count()));
	}

	public PluginDictionary getPluginDictionary() {
		return pluginDictionary;
	}

	private static PluginDictionary loadPluginDictionary(boolean ignoreClassLoadingErrors) {
		List<Class<?>> pluginClasses = ClasspathScanner.classpathScanner()
			.exclude(ExcludedPackages.EXCLUDED_PACKAGES)
			.getClassesWithAnnotation(Plugin.class, ignoreClassLoadingErrors);

		return new PluginDictionary(pluginClasses);
	}

}
