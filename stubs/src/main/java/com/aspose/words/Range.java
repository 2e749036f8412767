// Stand-in for the unserved library com.aspose.words (Word document rendering): only the members that this project calls.
package com.aspose.words;

import java.util.regex.Pattern;

/**
 * The text of a whole document, for find-and-replace.
 */
public class Range {

    private final Document document;

    Range(Document document) {
        this.document = document;
    }

    /**
     * Replaces each match of the pattern within a paragraph, as the callback decides, and returns
     * how many were replaced.
     */
    public int replace(Pattern pattern, String replacement, FindReplaceOptions options) throws Exception {
        return document.replace(pattern, replacement, options);
    }
}
