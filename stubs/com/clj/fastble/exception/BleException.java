/*
 * Stands in for FastBle (com.clj.fastble) in this build, which no registry here serves: only the
 * members that LinkManager calls.
 */
package com.clj.fastble.exception;

public class BleException {

    private final int code;
    private final String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return "BleException { code=" + code + ", description='" + description + "'}";
    }
}
