/*
 * Unchecked exception type whose only state is the detail message given to RuntimeException.
 */
package com.evsanor.pressreader.android.exceptions;

public class AlreadyUsedPrintSubscriptionKeyException extends RuntimeException {
    public AlreadyUsedPrintSubscriptionKeyException(String detailMessage) {
        super(detailMessage);
    }
}
