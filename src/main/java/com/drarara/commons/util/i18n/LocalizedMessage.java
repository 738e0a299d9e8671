package com.drarara.commons.util.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * A message identified by its key in a resource bundle, with the arguments of its {n}
 * placeholders.
 */
public class LocalizedMessage {

    private final String bundleBaseName;
    private final String messageId;
    private final Object[] args;

    public LocalizedMessage(String bundleBaseName, String messageId, Object... args) {
        this.bundleBaseName = bundleBaseName;
        this.messageId = messageId;
        this.args = args;
    }

    /**
     * The bundle text of the key, in the default locale, with the arguments put in its
     * placeholders.
     */
    public String getMessage() {
        // The bundle is looked up on every call, so a missing bundle or key throws
        // MissingResourceException here, not in the constructor.
        return MessageFormat.format(ResourceBundle.getBundle(bundleBaseName).getString(messageId), args);
    }

    @Override
    public String toString() {
        return getMessage();
    }
}
