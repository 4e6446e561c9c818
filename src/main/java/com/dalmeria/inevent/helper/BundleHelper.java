/*
 * Collects fragment arguments in one Bundle through chained put calls and hands it out from
 * create. Each put overwrites any earlier value under the same key.
 */
package com.dalmeria.inevent.helper;

import android.os.Bundle;

import java.io.Serializable;

/**
 * Builds fragment arguments in one chain: {@code BundleHelper.init().put(k, v)....create()}.
 */
public class BundleHelper {

    /**
     * create returns this object itself, so a put made after create still changes the returned
     * bundle.
     */
    private final Bundle bundle;

    /**
     * The constructor is private, so instances come only from init.
     */
    private BundleHelper() {
        bundle = new Bundle();
    }

    public static BundleHelper init() {
        return new BundleHelper();
    }

    public BundleHelper put(String key, int value) {
        bundle.putInt(key, value);
        return this;
    }

    public BundleHelper put(String key, boolean value) {
        bundle.putBoolean(key, value);
        return this;
    }

    public BundleHelper put(String key, String value) {
        bundle.putString(key, value);
        return this;
    }

    /**
     * Java picks the most specific overload at compile time, so a String value goes to the String
     * put and only other Serializable types land here.
     */
    public BundleHelper put(String key, Serializable value) {
        bundle.putSerializable(key, value);
        return this;
    }

    public Bundle create() {
        return bundle;
    }
}
