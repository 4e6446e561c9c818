package com.dalmeria.inevent.helper;

import android.os.Bundle;

/**
 * Builds fragment arguments in one chain: {@code new BundleBuilder().add(k, v).create()}.
 */
public class BundleBuilder {

    private final Bundle bundle = new Bundle();

    public BundleBuilder add(String key, boolean value) {
        bundle.putBoolean(key, value);
        return this;
    }

    public Bundle create() {
        return bundle;
    }
}
