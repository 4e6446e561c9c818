package com.dalmeria.inevent.content;

import org.json.JSONObject;

/**
 * One advertisement of an event, as ad.find answers it. Splash ads are shown full screen when the
 * event opens, picked at random in proportion to their weight. Not stored in the database.
 */
public class Ad extends AbstractModel implements Comparable<Ad> {

    private int adID;
    private String image;
    private int weight;
    private boolean splash;

    /**
     * Whatever the screen showing the ad needs to keep alive with it (the image loader's target,
     * which the loader itself holds only weakly).
     */
    private Object tag = null;

    /**
     * Builds an ad from a server JSON object. A missing or non-numeric id becomes 0 and weight
     * becomes 1. splash is true only when its value is exactly "1".
     */
    public Ad(JSONObject json) {
        adID = parseInt(getWithEH(json, "adID"), 0);
        image = getWithEH(json, "image");
        weight = parseInt(getWithEH(json, "weight"), 1);
        splash = getWithEH(json, "splash").equals("1");
    }

    public int getId() { return adID; }
    public String getImage() { return image; }
    public int getWeight() { return weight; }
    public boolean isSplash() { return splash; }
    public void setTag(Object tag) { this.tag = tag; }

    /**
     * Heavier ads first; equal weights by id.
     */
    @Override
    public int compareTo(Ad another) {
        if (weight != another.weight) return weight > another.weight ? -1 : 1;
        return adID < another.adID ? -1 : (adID == another.adID ? 0 : 1);
    }
}
