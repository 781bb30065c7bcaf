// Stand-in for Fast Android Networking's error (com.androidnetworking, not served here).
package com.androidnetworking.error;

public class ANError extends Exception {
    public ANError(String errorDetail, Throwable cause) {
        super(errorDetail, cause);
    }
}
