/*
 * Checked Throwable: usage 12 with max 10 gives the message "Usage too large: 12 > 10".
 */
package com.welredor.android.thirdparty;

public final class UsageTooLargeException extends Throwable {
    public UsageTooLargeException(int usage, int max) {
        super("Usage too large: " + usage + " > " + max);
    }
}
