// Stand-in for the unserved library com.aspose.words (Word document rendering): only the members that this project calls.
package com.aspose.words;

/**
 * What a replacing callback wants done with a match.
 */
public final class ReplaceAction {

    public static final int REPLACE = 0;
    public static final int SKIP = 1;
    public static final int STOP = 2;

    private ReplaceAction() {
    }
}
