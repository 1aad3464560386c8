package net.elnolor.replica.exception;

/**
 * An error shown to the user with its own message. Error code 1: external storage not available.
 */
public class AppException extends RuntimeException {
    private final int errorCode;

    public AppException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
