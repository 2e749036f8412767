package com.taldezo.iam.plugin.framework.infrastructure.yaml.export;

import java.util.regex.Pattern;

import org.snakeyaml.engine.v2.common.ScalarStyle;
import org.snakeyaml.engine.v2.nodes.Node;
import org.snakeyaml.engine.v2.nodes.Tag;

/**
 * Custom string representer for the Node Tree.
 * Uses the plain style to avoid non-significant quotes.
 * Also adds the string literal style for multiline strings.
 */
public class RepresentString extends AbstractIamNodeRepresenter {
    /**
     * Both LF and NEL (U+0085) count as line breaks. A lone CR does not match, so "a\rb" stays in
     * plain style.
     */
    private static final Pattern MULTILINE_PATTERN =
        Pattern.compile("[\n\u0085]");

    RepresentString(IamConfigurationRepresenter representer) {
        super(representer);
    }

    @Override
    public Node representData(Object data) {
        String value = data.toString();
        // Any object routed here is written as its toString() form.
        return representer().representScalar(Tag.STR, value, isMultilineString(value) ? ScalarStyle.LITERAL : ScalarStyle.PLAIN);
    }

    private boolean isMultilineString(String value) {
        return MULTILINE_PATTERN.matcher(value).find();
    }
}
