package com.dalmeria.inevent.helper;

import android.view.View;

/**
 * Shows one of a screen's placeholders when its content can't be shown: the empty one or the one for
 * a missing network.
 */
public class UnavailableContent {

    public enum Type { EMPTY, NO_NETWORK }

    private final View layoutEmpty;
    private final View layoutNoNetwork;

    public UnavailableContent(View layoutEmpty, View layoutNoNetwork) {
        this.layoutEmpty = layoutEmpty;
        this.layoutNoNetwork = layoutNoNetwork;
    }

    public void show(Type type) {
        if (layoutEmpty != null)
            layoutEmpty.setVisibility(type == Type.EMPTY ? View.VISIBLE : View.GONE);
        if (layoutNoNetwork != null)
            layoutNoNetwork.setVisibility(type == Type.NO_NETWORK ? View.VISIBLE : View.GONE);
    }
}
