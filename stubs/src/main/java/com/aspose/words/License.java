// Stand-in for the unserved library com.aspose.words (Word document rendering): only the members that this project calls.
package com.aspose.words;

import java.io.InputStream;

/**
 * The library's licence. Its signature can only be verified with the maker's key, which this build
 * does not have, so every licence is refused.
 */
public class License {

    public void setLicense(InputStream licenseStream) throws Exception {
        // Always throws; Aspose.Words applies a valid licence instead.
        throw new IllegalStateException("The licence signature cannot be verified; licence refused");
    }
}
