// Stand-in for the unserved library cronto.crontosign (Cronto signing server engine): only the members that this project calls.
package cronto.crontosign.exceptions;

/**
 * The operation is not supported for this object.
 */
public class CSNotSupportedException extends CSException {

    public CSNotSupportedException(String message) {
        super(message);
    }
}
