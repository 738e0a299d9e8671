package com.drarara.commons.sql.oracle.admin.dpump;

/**
 * Exception raised when a data pump job fails.
 */
public class DataPumpException extends RuntimeException {

    /**
     * The default constructor.
     */
    public DataPumpException() {
        // Unchecked, so callers of the job runner are not forced to catch it; the runner raises it
        // for a job status other than COMPLETED or a failed call.
        super();
    }

    /**
     * Constructor with message and cause.
     *
     * @param pMessage The message.
     * @param pCause The cause.
     */
    public DataPumpException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }

    /**
     * Constructor with the message
     *
     * @param pMessage The message.
     */
    public DataPumpException(String pMessage) {
        super(pMessage);
    }

    /**
     * Constructor with the cause.
     *
     * @param pCause The cause.
     */
    public DataPumpException(Throwable pCause) {
        super(pCause);
    }
}
