/*
 * Wraps an image taken from a parameter map so it can be inserted into an Aspose Words document at
 * a given node, with or without a fixed size. documentImage looks up the parameter value, keeps it
 * only if it is a BufferedImage, and checks the optional extra arguments against a size pattern; a
 * match gives a fixed width and height, anything else gives an unsized image. insertShapeWithImage
 * then moves a DocumentBuilder to the node and inserts the image, reporting insertion failure
 * through its boolean result instead of throwing.
 */
package com.taldezo.iam.core.misc.renderer;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.config.LogTypes;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.Node;

import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Getter;

final class DocumentImage {
    // Static members
    private static final ELogger LOG = ELoggerFactory.getLogger(DocumentImage.class);
    private static final String WIDTH_GROUP_NAME = "width";
    private static final String HEIGTH_GROUP_NAME = "heigth";
    private static final String IMAGE_SIZE_ARGUMENT = "imageSize";
    /**
     * The whole argument string must start with a comma, then the literal imageSize, then two
     * comma-separated digit runs, with whitespace allowed around each comma; decimals and signs do
     * not match, so ", imageSize, 120, 80" gives width 120 and height 80.
     */
    private static final Pattern IMAGE_PARAMETER_PATTERN = Pattern.compile(
            "^,\\s*" + IMAGE_SIZE_ARGUMENT + "\\s*,\\s*(?<" + WIDTH_GROUP_NAME + ">\\d+)\\s*,\\s*(?<" + HEIGTH_GROUP_NAME
                    + ">\\d+)\\s*$"); // NOSONAR this is a usable regexp, not an accidental one
    // Members
    private final String templateString;
    private final BufferedImage bufferedImage;
    /**
     * Empty means the image is inserted at its own size.
     */
    private final Optional<Dimension> dimension;

    private DocumentImage(String templateString, BufferedImage bufferedImage, Optional<Dimension> dimension) {
        this.templateString = templateString;
        this.bufferedImage = bufferedImage;
        this.dimension = dimension;
    }

    /**
     * Only exceptions from the insertion itself are caught and logged with the template string,
     * turning them into false; building the DocumentBuilder and moving it to the node happen
     * before the try, so failures there propagate to the caller.
     */
    boolean insertShapeWithImage(Node node) {
        DocumentBuilder builder = new DocumentBuilder(node.getDocument());
        builder.moveTo(node);
        try {
            if (dimension.isPresent()) {
                builder.insertImage(bufferedImage, dimension.get().getWidth(), dimension.get().getHeight())
                        .setWrapType(0);
            } else {
                // Insert without size.
                builder.insertImage(bufferedImage).setWrapType(0);
            }
            return true;
        } catch (Exception ex) {
            LOG.warn(LogTypes.PLUGIN_INFO, "Error inserting image for param '" + templateString + "': " + ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Returns empty when the parameter is absent, mapped to null or not a BufferedImage; for any
     * image it returns a DocumentImage, since mapToDocumentImage always yields one.
     */
    static Optional<DocumentImage> documentImage(Map<String, Object> parameters, String templateString, String parameterName,
            Optional<String> additionalParameters) {
        return Optional.ofNullable(parameters.get(parameterName))
                .filter(BufferedImage.class::isInstance)
                .map(BufferedImage.class::cast)
                .flatMap(image -> mapToDocumentImage(image, templateString, additionalParameters));
    }

    private static Optional<DocumentImage> mapToDocumentImage(BufferedImage image, String templateString,
            Optional<String> additionalParameters) {
        // The fallback applies both when no extra arguments are given and when they do not match
        // the size pattern, so bad size text silently produces an unsized image.
        return additionalParameters.map(IMAGE_PARAMETER_PATTERN::matcher)
                .filter(Matcher::matches)
                .map(matcher -> fromMatchingMatcher(image, matcher, templateString))
                .or(() -> Optional.of(new DocumentImage(templateString, image, Optional.empty())));
    }

    private static DocumentImage fromMatchingMatcher(BufferedImage parameterValue, Matcher matcher, String templateString) {
        // The groups hold only digits, so parsing cannot throw here.
        double width = Double.parseDouble(matcher.group(WIDTH_GROUP_NAME));
        double height = Double.parseDouble(matcher.group(HEIGTH_GROUP_NAME));
        return new DocumentImage(templateString, parameterValue, Optional.of(new Dimension(width, height)));
    }

    /**
     * Immutable width and height pair; Lombok generates the constructor and getters used by
     * insertShapeWithImage.
     */
    @AllArgsConstructor
    @Getter
    private static final class Dimension {
        private final double width;
        private final double height;
    }
}
