// Stand-in for the unserved library cronto.crontosign (Cronto signing server engine): only the members that this project calls.
package cronto.crontosign.exceptions;

/**
 * An engine operation failed.
 */
public class CSException extends Exception {

    public CSException(String message) {
        super(message);
    }
}
