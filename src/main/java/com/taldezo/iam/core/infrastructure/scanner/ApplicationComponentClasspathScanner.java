package com.taldezo.iam.core.infrastructure.scanner;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.infrastructure.scanner.ExcludedPackages;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfoList;
import io.github.classgraph.ScanResult;

import java.lang.annotation.Annotation;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stores the result of a single classpath scan for the entire webapp, shared by all jersey apps.<br />
 * Performing this binds resources, which are released once all jersey apps have been initialized.
 */
public class ApplicationComponentClasspathScanner
{
	private static final ELogger LOG = ELoggerFactory.getLogger(ApplicationComponentClasspathScanner.class);

	private static ScanResult scanResult = null;

	/**
	 * This is {@link ScanResult#getAllClasses} with {@link LogicForConfig} filter before calling
	 * {@link ScanResult#close}.
	 */
	private static Set<Class<?>> pluginLogics;

	/**
	 * <em>Total is the number of Jersey applications in the web app</em>
	 */
	private static Integer numberOfJerseyAppsInWebApp;

	/**
	 * Use to check how many times we called {@link #clearScanResultIfAllJerseyAppsInitialized()}.
	 */
	private static int numberOfCallsToClear;

	/**
	 * Runs the scan at most once. The marker is pluginLogics, not scanResult, so once the result
	 * has been cleared, a later call does not scan again and getScanResult fails instead.
	 */
	private static synchronized void initializeIfNecessary()
	{
		if (pluginLogics == null)
		{
			Instant start = Instant.now();
			// The shared excluded packages are rejected, except com.google and jakarta, which stay
			// in the scan.
			scanResult = new ClassGraph()
					.acceptPackages("*")
					.rejectPackages(Arrays.stream(ExcludedPackages.EXCLUDED_PACKAGES)
							.filter(p -> !p.equals("com.google"))
							.filter(p -> !p.equals("jakarta"))
							.toArray(String[]::new))
					.disableModuleScanning()
					// Also scan non-public classes.
					.ignoreClassVisibility()
					.enableClassInfo()
					.enableAnnotationInfo()
					.scan();

			LOG.debug(String.format("Initial classpath scan for entire web app completed (took %s ms)",
					Duration.between(start, Instant.now()).toMillis()));

			// Plugin logics are collected right after the scan so they remain available after the
			// scan result is closed.
			pluginLogics = Stream.of(scanResult.getAllClasses())
					.flatMap(c -> classesWithAnnotation(c, LogicForConfig.class))
					.collect(Collectors.toUnmodifiableSet());
		}
	}

	/**
	 * @param numberOfJerseyApps
	 *            value to set.
	 */
	public static synchronized void setNumberOfJerseyAppsInWebApp(final int numberOfJerseyApps)
	{
		// Can be set only once; a second call throws. Until it is set, clearing never happens.
		if (numberOfJerseyAppsInWebApp != null)
		{
			throw new IllegalStateException("numberOfJerseyAppsInWebApp already set.");
		}
		numberOfJerseyAppsInWebApp = numberOfJerseyApps;
	}

	/**
	 * @return result of scanning the class-path for a jersey application.
	 */
	public static ScanResult getScanResult()
	{
		initializeIfNecessary();
		return Objects.requireNonNull(scanResult, "Trying to get scan result after it has been cleared");
	}

	/**
	 * @return all the context logic classes present in the deployment (should be present only in plugins).
	 */
	public static Set<Class<?>> getPluginLogics()
	{
		initializeIfNecessary();
		return pluginLogics;
	}

	/**
	 * Releases allocated resources from classpath scan <strong>if all jersey-apps have their context initialized</strong>.
	 */
	public static synchronized void clearScanResultIfAllJerseyAppsInitialized()
	{
		// Each call counts one initialized Jersey app. With 3 apps, the third call closes the
		// result. Further calls pass the check again but find scanResult already null. Calls made
		// before the total is set still count.
		numberOfCallsToClear++;
		if (numberOfJerseyAppsInWebApp == null || numberOfCallsToClear < numberOfJerseyAppsInWebApp)
		{
			return;
		}

		LOG.debug("Clearing classpath scan result.");
		if (scanResult != null)
		{
			scanResult.close();
			scanResult = null;
		}
	}

	/**
	 * @param c
	 *            {@link Class classes} of a classpath scan.
	 * @param annotation
	 *            {@link Annotation} to look for.
	 * @return list of all classes having the given annotation.
	 */
	public static Stream<Class<?>> classesWithAnnotation(final ClassInfoList c, final Class<? extends Annotation> annotation)
	{
		// Matches by annotation name and only loads the classes that match.
		return c.filter(it -> it.hasAnnotation(annotation.getName()))

				// Classes that fail to load are skipped
				.loadClasses(true)
				.stream();
	}

}
