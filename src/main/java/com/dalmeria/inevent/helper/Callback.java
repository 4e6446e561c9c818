/*
 * Declares a single-method callback that takes any number of untyped arguments.
 */
package com.dalmeria.inevent.helper;

public interface Callback {

    void run(Object... args);
}
