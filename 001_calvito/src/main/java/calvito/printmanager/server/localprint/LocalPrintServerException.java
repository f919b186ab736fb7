package calvito.printmanager.server.localprint;

/**
 * This exception is thrown whenever a LocalPrintServerException caused by a
 * {@link LocalPrintServer}.
 * 
 */
public class LocalPrintServerException extends Exception {
    /**
     * An explicitly declared serial version id.
     */
    private static final long serialVersionUID = -1503971575495297605L;

    /**
     * Creates a new exception.
     */
    public LocalPrintServerException() {
        // Has no message, so main prints only the stack trace.
        super();
    }

    /**
     * Creates a new exception with given message and cause.
     * 
     * @param message
     *            The exception message.
     * @param cause
     *            The cause of the exception.
     */
    public LocalPrintServerException(String message, Throwable cause){
        // print uses this to keep a PrintServerException's message while chaining the exception.
        super(message, cause);
    }

    /**
     * Creates a new exception with given message.
     * 
     * @param message
     *            The exception message.
     */
    public LocalPrintServerException(String message) {
        super(message);
    }

    /**
     * Creates a new exception with given cause.
     * 
     * @param cause
     *            The cause of the exception.
     */
    public LocalPrintServerException(Throwable cause) {
        // The message becomes cause.toString(), as in Throwable, so main still prints a line.
        super(cause);
    }

}
