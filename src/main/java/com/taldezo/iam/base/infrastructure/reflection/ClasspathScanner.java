package com.taldezo.iam.base.infrastructure.reflection;

import io.github.classgraph.AnnotationInfo;
import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ClassInfoList;
import io.github.classgraph.ScanResult;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Wrapper around classgraph.
 */
public final class ClasspathScanner {

	public static ClasspathScanner classpathScanner() {
		return new ClasspathScanner();
	}

	private final ClassGraph classGraph;

	/**
	 * @see ClassGraph#disableModuleScanning()
	 * @see ClassGraph#disableNestedJarScanning()
	 */
	private ClasspathScanner() {
		// The ClassGraph is shared by every call on this instance. The include, exclude and enable
		// settings pile up, so they stay in effect for all later scans.
		classGraph = new ClassGraph()
				.disableModuleScanning()
				.disableNestedJarScanning();
	}

	public ClasspathScanner include(Collection<String> includePackage) {
		return include(includePackage.toArray(String[]::new));
	}

	public ClasspathScanner include(String... includePackage) {
		classGraph.acceptPackages(includePackage);
		return this;
	}

	public ClasspathScanner includeJars(String... jarFileNames) {
		classGraph.acceptJars(jarFileNames);
		return this;
	}

	public Set<Method> getMethodsWithAnnotation(Class<? extends Annotation> annotation) {
		// The scan result is closed on exit, so only loaded classes and reflective members are
		// returned from inside the block.
		try (ScanResult result = classGraph
				.enableMethodInfo()
				.enableAnnotationInfo()
				.ignoreClassVisibility()
				.ignoreMethodVisibility()
				.scan()) {

			// The scan selects whole classes, so each declared method is checked again through
			// reflection. Only the annotated methods of those classes are kept.
			return result.getClassesWithMethodAnnotation(annotation.getName())
					.stream()
					.map(ClassInfo::loadClass)
					.flatMap(clazz -> Stream.of(clazz.getDeclaredMethods()))
					.filter(method -> method.isAnnotationPresent(annotation))
					.collect(Collectors.toSet());
		}
	}

	public Set<Constructor<?>> getConstructorsWithAnnotation(Class<? extends Annotation> annotation) {
		try (ScanResult result = classGraph
				.enableMethodInfo()
				.enableAnnotationInfo()
				.ignoreClassVisibility()
				.ignoreMethodVisibility()
				.scan()) {

			// As with methods, each class found is reduced to the constructors that carry the
			// annotation themselves.
			return result.getClassesWithMethodAnnotation(annotation.getName())
					.stream()
					.map(ClassInfo::loadClass)
					.flatMap(clazz -> Stream.of(clazz.getDeclaredConstructors()))
					.filter(constructor -> constructor.isAnnotationPresent(annotation))
					.collect(Collectors.toSet());
		}
	}

	/**
	 * Returns all classes on the classpath.
	 */
	public List<Class<?>> getClasses() {
		try (ScanResult result = classGraph
				.enableClassInfo()
				.ignoreClassVisibility()
				.scan()) {

			// Loading a class that is missing a dependency fails here. There is no option to skip
			// it, unlike in getClassesWithAnnotation.
			ClassInfoList classes = result.getAllClasses();
			return classes.loadClasses();
		}
	}

	public <T> List<Class<? extends T>> getSubclasses(Class<T> type) {
		try (ScanResult result = classGraph
				.enableClassInfo()
				.ignoreClassVisibility()
				.scan()) {

			// External classes are referenced by scanned classes but lie outside the accepted
			// packages. Dropping them keeps only the subtypes that were actually scanned.
			ClassInfoList classes = getSubclasses(result, type)
					.filter(classInfo -> !classInfo.isExternalClass());
			// loadClasses(type) yields classes typed as T, so they are widened to the declared
			// return type.
			return uncheckedCast(classes.loadClasses(type));
		}
	}

	/**
	 * Only a read-only widening from List<? extends E> to List<E>. Adding elements through the
	 * result would bypass the element type.
	 */
	@SuppressWarnings("unchecked")
	private static <E> List<E> uncheckedCast(List<? extends E> l) {
		return (List<E>) l;
	}

	private static <T> ClassInfoList getSubclasses(ScanResult result, Class<T> type) {
		// For an interface type, subclass queries find nothing, so implementing classes are
		// requested instead.
		if (type.isInterface()) {
			return result.getClassesImplementing(type.getName());
		}

		return result.getSubclasses(type.getName());
	}

	/**
	 * @see #getClassesWithAnnotation(Class, boolean)
	 */
	public List<Class<?>> getClassesWithAnnotation(Class<? extends Annotation> annotation) {
		return getClassesWithAnnotation(annotation, false);
	}

	/**
	 * @param annotation to be found on a class
	 * @param ignoreClassLoadingErrors
	 * 		classgraph cannot load classes if a dependency of the class is missing.
	 * 		The option {@code ignoreClassLoadingErrors} allows to skip such classes.
	 * 		Those classes are usually classes of 3rd party libraries.
	 */
	public List<Class<?>> getClassesWithAnnotation(Class<? extends Annotation> annotation, boolean ignoreClassLoadingErrors) {
		try (ScanResult result = classGraph
				.enableAnnotationInfo()
				.ignoreClassVisibility()
				.scan()) {

			// External classes are dropped so that only classes within the accepted packages are
			// loaded.
			ClassInfoList classes = result.getClassesWithAnnotation(annotation.getName())
					.filter(classInfo -> !classInfo.isExternalClass());
			return classes.loadClasses(ignoreClassLoadingErrors);
		}
	}

	/**
	 * @param annotation
	 * 		The annotation has no corresponding class. It is an interface that is tagged as an annotation.
	 * 		Therefore, we can neither load the class nor query for the annotated classes.
	 * 		We can query for {@link Annotation} classes only. Thus, we need to instantiate the actual representation
	 * 		of the annotation type before we can query for the annotated classes.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Annotation> Set<T> getAnnotationsOnClasses(Class<T> annotation) {
		try (ScanResult result = classGraph
				.enableAnnotationInfo()
				.ignoreClassVisibility()
				.scan()) {

			// Each class contributes the annotation instance on it. The set merges equal
			// instances, so classes with the same member values yield one element. The double cast
			// is needed because the stream produces Set<Annotation>.
			return (Set<T>) (Set<?>) result.getClassesWithAnnotation(annotation.getName())
					.stream()
					.map(classInfo -> classInfo.getAnnotationInfo(annotation.getName()))
					.map(AnnotationInfo::loadClassAndInstantiate)
					.collect(Collectors.toSet());
		}
	}

	public ClasspathScanner exclude(String... excludePackage) {
		classGraph.rejectPackages(excludePackage);
		return this;
	}

}
