/* Stand-in for AEM Guides core (com.adobe.fmdita): the unchecked exception of AEM Guides. */
package com.adobe.fmdita.exception;

public class GuidesException extends RuntimeException {
    public GuidesException(String message, Throwable cause) {
        super(message, cause);
    }
}
