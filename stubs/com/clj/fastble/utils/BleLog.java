/*
 * Stands in for FastBle (com.clj.fastble) in this build, which no registry here serves: only the
 * members that LinkManager calls.
 */
package com.clj.fastble.utils;

import android.util.Log;

public final class BleLog {

    public static boolean isPrint = true;

    public static void i(String msg) {
        if (isPrint) {
            Log.i("FastBle", msg);
        }
    }
}
