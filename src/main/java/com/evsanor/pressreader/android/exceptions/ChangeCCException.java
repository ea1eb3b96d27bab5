/*
 * Unchecked exception holding nothing but a detail message passed to RuntimeException.
 */
package com.evsanor.pressreader.android.exceptions;

public class ChangeCCException extends RuntimeException {
    public ChangeCCException(String detailMessage) {
        super(detailMessage);
    }
}
