// Stand-in for the unserved library com.aspose.words (Word document rendering): only the members that this project calls.
package com.aspose.words;

import java.awt.image.BufferedImage;

/**
 * Edits a document at a cursor. This stand-in renders text only and places no images: inserting one
 * fails, and callers keep the text in place.
 */
public class DocumentBuilder {

    private final Document document;
    private Node cursor;

    public DocumentBuilder(Document document) {
        this.document = document;
    }

    public void moveTo(Node node) {
        if (node.getDocument() != document) {
            throw new IllegalArgumentException("The node belongs to another document");
        }
        this.cursor = node;
    }

    public Shape insertImage(BufferedImage image) {
        return insertImage(image, image.getWidth(), image.getHeight());
    }

    public Shape insertImage(BufferedImage image, double width, double height) {
        // Always throws, whatever the arguments; Aspose.Words inserts the image at the cursor and
        // returns its shape.
        throw new UnsupportedOperationException("This text-only renderer cannot place images");
    }
}
