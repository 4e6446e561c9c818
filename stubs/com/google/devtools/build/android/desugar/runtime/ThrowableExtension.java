/*
 * Stand-in for the desugar runtime that the compiler of the original build added: on this Java, a
 * throwable prints its own stack trace.
 */
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
