// Stand-in for Fast Android Networking's request priority (com.androidnetworking, not served here).
// Requests here run synchronously on the caller's thread, so the priority orders nothing.
package com.androidnetworking.common;

public enum Priority {
    MEDIUM, HIGH
}
