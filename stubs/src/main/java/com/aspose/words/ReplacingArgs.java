// Stand-in for the unserved library com.aspose.words (Word document rendering): only the members that this project calls.
package com.aspose.words;

import java.util.regex.Matcher;

/**
 * One match of a find-and-replace, with the text that will replace it.
 */
public class ReplacingArgs {

    private final Matcher match;
    private final Node matchNode;
    private String replacement;

    ReplacingArgs(Matcher match, Node matchNode, String replacement) {
        this.match = match;
        this.matchNode = matchNode;
        this.replacement = replacement;
    }

    public Matcher getMatch() {
        return match;
    }

    public Node getMatchNode() {
        return matchNode;
    }

    public String getReplacement() {
        return replacement;
    }

    public void setReplacement(String replacement) {
        this.replacement = replacement;
    }
}
