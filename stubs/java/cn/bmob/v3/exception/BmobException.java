/*
 * Stand-in for the Bmob cloud SDK's error type (cn.bmob.v3): an error code and a message.
 */
package cn.bmob.v3.exception;

public class BmobException extends Exception {

    private final int errorCode;

    public BmobException(String message) {
        this(-1, message);
    }

    public BmobException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "BmobException{errorCode=" + errorCode + ", message=" + getMessage() + "}";
    }
}
