// Stand-in for the unserved library com.aspose.words (Word document rendering): only the members that this project calls.
package com.aspose.words;

/**
 * A place in a document: the paragraph that holds a match.
 */
public class Node {

    private final Document document;

    Node(Document document) {
        this.document = document;
    }

    public Document getDocument() {
        return document;
    }
}
