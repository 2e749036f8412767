/*
 * Defines a SnakeYAML Engine schema that resolves plain scalars with the core resolver but builds
 * int, float and bool scalars as their original strings, and only when the text has one canonical
 * spelling. Any other spelling, unordered sets and !ENV tags fail with a ConstructorException
 * carrying the node's start mark, so the error points at the offending spot.
 */
package com.taldezo.iam.system.config;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import org.snakeyaml.engine.v2.api.ConstructNode;
import org.snakeyaml.engine.v2.constructor.ConstructScalar;
import org.snakeyaml.engine.v2.constructor.ConstructYamlNull;
import org.snakeyaml.engine.v2.exceptions.ConstructorException;
import org.snakeyaml.engine.v2.nodes.Node;
import org.snakeyaml.engine.v2.nodes.Tag;
import org.snakeyaml.engine.v2.resolver.CoreScalarResolver;
import org.snakeyaml.engine.v2.resolver.ScalarResolver;
import org.snakeyaml.engine.v2.schema.Schema;

/**
 * Custom YAML Schema definition. This YAML parser does not support unordered sets nor env variables !ENV.
 */
public class IamYamlSchema implements Schema {

	@Override
	public ScalarResolver getScalarResolver() {
		return new CoreScalarResolver(false);
	}

	@Override
	public Map<Tag, ConstructNode> getSchemaTagConstructors() {
		return Map.of(
				Tag.NULL, new ConstructYamlNull(),
				Tag.INT, new ConstructScalar() {
					// Accepts decimal integers without leading zeros or plus sign: "42", "-7" and
					// "0" pass, while int-tagged text such as "007" or "+5" is rejected.
					private static final Pattern SIMPLE_INT_PATTERN = Pattern.compile("-?[1-9][0-9]*|0");

					@Override
					public Object construct(Node node) {
						String stringValue = constructScalar(node);
						if (SIMPLE_INT_PATTERN.matcher(stringValue).matches()) {
							// The text is returned unchanged, so an int-tagged scalar reaches
							// callers as a String, not an Integer.
							return stringValue;
						} else {
							throw new ConstructorException(null, Optional.empty(),
									"integer value '%s' not accepted since it might be confused with a string, please quote the value".formatted(stringValue),
									node.getStartMark());
						}
					}
				},
				Tag.FLOAT, new ConstructScalar() {
					// Requires digits on both sides of the point: "1.5" and "-0.25" pass, while
					// float-tagged text such as "1.", ".5", "1e3" or ".inf" is rejected.
					private static final Pattern SIMPLE_FLOAT_PATTERN = Pattern.compile("-?(?:[1-9][0-9]*|0)\\.[0-9]+");

					@Override
					public Object construct(Node node) {
						String stringValue = constructScalar(node);
						if (SIMPLE_FLOAT_PATTERN.matcher(stringValue).matches()) {
							return stringValue;
						} else {
							throw new ConstructorException(null, Optional.empty(),
									"float value '%s' not accepted since it might be confused with a string, please quote the value".formatted(stringValue),
									node.getStartMark());
						}
					}

				},
				Tag.BOOL, new ConstructScalar() {
					// Only lowercase true and false pass, so "True" or "FALSE" must be quoted.
					private static final Pattern SIMPLE_BOOLEAN_PATTERN = Pattern.compile("true|false");

					@Override
					public Object construct(Node node) {
						String stringValue = constructScalar(node);
						if (SIMPLE_BOOLEAN_PATTERN.matcher(stringValue).matches()) {
							return stringValue;
						} else {
							throw new ConstructorException(null, Optional.empty(),
									"boolean value '%s' not accepted since it might be confused with a string, please quote the value".formatted(stringValue),
									node.getStartMark());
						}
					}
				},
				Tag.SET, new ConstructNode() {
					@Override
					public Object construct(Node node) {
						throw new ConstructorException(null, Optional.empty(), "unordered set is not supported", node.getStartMark());
					}
				},
				Tag.ENV_TAG, new ConstructScalar() {
					@Override
					public Object construct(Node node) {
						// The !ENV tag is refused outright rather than substituted from the
						// environment.
						throw new ConstructorException(null, Optional.empty(), "!ENV_VARIABLE is not supported", node.getStartMark());
					}
				}
		);
	}
}
