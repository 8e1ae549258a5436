/*
 * Unchecked exception carrying either a message or a wrapped cause.
 */
package com.seldeno.messenger.util;

public class WrappedRuntimeException extends RuntimeException {

    public WrappedRuntimeException(String message){
        super(message);
    }

    public WrappedRuntimeException(Throwable cause) {
        super(cause);
    }
}
