/*
 * Tests whether every bit of flag is set in flags.
 */
package com.evvera.common.utils;

public class FlagHelper {
    public static boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }
}
