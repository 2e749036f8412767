// Stand-in for the unserved library com.aspose.words (Word document rendering): only the members that this project calls.
package com.aspose.words;

/**
 * The fonts installed in the operating system.
 */
public class SystemFontSource extends FontSourceBase {
}
