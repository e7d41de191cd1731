/*
 * The maker's upload SDK, small replacement: a failed query, with the server's (or thor's) code.
 */
package com.jalnelix.android.lib.protocol.upload;

public class UploadException extends Exception {

    private final int code;

    public UploadException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
