package unnamed;

/**
 * A request that reached the server but did not succeed; the message says why.
 */
public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}
