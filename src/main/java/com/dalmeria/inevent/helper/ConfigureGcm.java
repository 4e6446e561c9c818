/*
 * Declares an empty public class with no fields or methods.
 */
package com.dalmeria.inevent.helper;

public class ConfigureGcm {
}
