// Stand-in for the unserved library cronto.crontosign (Cronto signing server engine): only the members that this project calls.
package cronto.crontosign.exceptions;

/**
 * An input (identifier, code) is malformed.
 */
public class CSInvalidInputException extends CSException {

    public CSInvalidInputException(String message) {
        super(message);
    }
}
