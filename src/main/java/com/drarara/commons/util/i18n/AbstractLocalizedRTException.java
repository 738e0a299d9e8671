package com.drarara.commons.util.i18n;

/**
 * Unchecked exception whose message is the text of a {@link LocalizedMessage}.
 */
public abstract class AbstractLocalizedRTException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Transient because LocalizedMessage is not Serializable; after deserialization this is null
     * while getMessage() keeps the text.
     */
    private final transient LocalizedMessage internalMessage;

    /**
     * @param message the message, or null for an exception without one
     * @param cause the cause, may be null
     */
    protected AbstractLocalizedRTException(LocalizedMessage message, Throwable cause) {
        // The text is resolved once, here, in the default locale.
        super(message == null ? null : message.getMessage(), cause);
        this.internalMessage = message;
    }

    public LocalizedMessage getInternalMessage() {
        return internalMessage;
    }
}
