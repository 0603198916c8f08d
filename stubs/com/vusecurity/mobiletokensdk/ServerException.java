/*
 * Stand-in for the soft-token SDK (com.vusecurity.mobiletokensdk), which no registry serves; see
 * VUMobileTokenSDK. An error answered by the token server, with its code.
 */
package com.vusecurity.mobiletokensdk;

public class ServerException extends Exception {
    private final int _code;

    public ServerException(int code, String message) {
        super(message);
        _code = code;
    }

    public int getCode() {
        return _code;
    }
}
