/*
 * Converts one bean-validation ConstraintViolation into a ValidatorError whose source is a
 * slash-separated pointer built from the property path. The last node of the path decides the kind
 * of error. A violation on a map key becomes INVALID_ELEMENT_NAME with the offending key as the
 * "name" parameter. Any other violation takes its type and parameters from the constraint
 * annotation through ConstraintViolationType. Container-element nodes are turned into index or key
 * segments, and nodes without a name are left out.
 */
package com.taldezo.iam.common.infrastructure.exception;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResultType;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.base.infrastructure.validation.ConstraintViolationType;
import com.google.common.base.Preconditions;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Path;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public final class ConstraintViolationMapper {

	/**
	 * Node names the validator gives container-element nodes; they are matched in
	 * getPathSegmentForContainerElement and isViolationErrorForMapKey.
	 */
	private static final String LIST_ELEMENT     = "<list element>";
	private static final String ITERABLE_ELEMENT = "<iterable element>";
	private static final String MAP_KEY          = "<map key>";
	private static final String MAP_VALUE        = "<map value>";

	private ConstraintViolationMapper() {
	}

	public static ValidatorError mapConstraintViolationToError(ConstraintViolation<?> violation,
		boolean originatesFromConstraintViolationException) {
		// The leaf is empty when the path has no nodes, which sends the violation down the
		// annotation branch.
		Optional<Path.Node> leafNode = getLeafNode(violation.getPropertyPath());
		String sourcePointer = calculateSourcePointer(violation.getPropertyPath(), originatesFromConstraintViolationException);
		if (leafNode.isPresent() && isViolationErrorForMapKey(leafNode.get())) {
			return ValidatorError.validatorErrorBuilder(sourcePointer, GenericError.INVALID_ELEMENT_NAME)
								 .parameters(Map.of("name", leafNode.get().getKey()))
								 .build();
		} else {
			// For an annotation that ConstraintViolationType does not know, the type is null and
			// the parameters are an empty map.
			return ValidatorError.validatorErrorBuilder(sourcePointer, calculateType(violation).orElse(null))
								 .parameters(calculateParameters(violation.getConstraintDescriptor().getAnnotation()))
								 .build();
		}
	}

	private static Optional<Path.Node> getLeafNode(Path propertyPath) {
		// Keeping the second element at each reduce step leaves the last node of the path.
		return StreamSupport.stream(propertyPath.spliterator(), false)
							.reduce((first, second) -> second);
	}

	private static boolean isViolationErrorForMapKey(Path.Node node) {
		return MAP_KEY.equals(node.getName());
	}

	private static Map<String, ?> calculateParameters(Annotation annotation) {
		var type = ConstraintViolationType.getForAnnotation(annotation);
		if (type.isEmpty()) {
			return Collections.emptyMap();
		}
		return type.get().getParameters(annotation);
	}

	private static Optional<? extends ValidationResultType> calculateType(ConstraintViolation<?> violation) {
		return ConstraintViolationType.getForAnnotation(violation.getConstraintDescriptor().getAnnotation());
	}

	// Convert the property path into JSON pointer syntax
	private static String calculateSourcePointer(Path path, boolean originatesFromConstraintViolationException) {
		var pathArguments = StreamSupport.stream(path.spliterator(), false).toList();
		// Paths of a ConstraintViolationException start with the method and the argument (e.g. "arg0"),
		// so the first 2 elements are stripped off.
		if (originatesFromConstraintViolationException) {
			// Fewer than two nodes makes get(1) throw IndexOutOfBoundsException; a second node not
			// named like "arg0" makes checkState throw IllegalStateException.
			Preconditions
					.checkState(pathArguments.get(1).getName().startsWith("arg"), "Expected at least 2 path arguments where second argument starts with 'arg'.");
			pathArguments = pathArguments.subList(2, pathArguments.size());
		}
		// Example: a node "names" followed by a "<list element>" node with index 1 gives
		// "/names/1". A map-key node adds no segment, and an empty list of nodes gives "/".
		return "/" + pathArguments.stream().map(node -> {
			if (node.isInIterable()) {
				return getPathSegmentForContainerElement(path, node);
			}
			return Optional.ofNullable(node.getName());
		})
								  .filter(Optional::isPresent)
								  .map(Optional::get)
								  .collect(Collectors.joining("/"));
	}

	/**
	 * Any other name for a node inside an iterable throws FailureException naming both the node
	 * and the whole path.
	 */
	private static Optional<String> getPathSegmentForContainerElement(Path path, Path.Node node) {
		return switch (node.getName()) {
			// The element's index becomes the segment, so index 3 gives "3".
			case ITERABLE_ELEMENT, LIST_ELEMENT -> Optional.of(String.valueOf(node.getIndex()));
			// The map key becomes the segment, so a value under key "de" gives "de".
			case MAP_VALUE -> Optional.of((String) node.getKey());
			case MAP_KEY -> Optional.empty();
			default -> throw new FailureException("Unsupported node name: " + node.getName() + " while processing " + path);
		};
	}

}
