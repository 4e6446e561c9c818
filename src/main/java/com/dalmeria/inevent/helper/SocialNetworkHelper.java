package com.dalmeria.inevent.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Intents that open a profile on a social network, in its app when installed, else in the browser.
 */
public class SocialNetworkHelper {

    private static final String LINKEDIN_PACKAGE = "com.linkedin.android";

    /**
     * Takes a full profile address ("https://www.linkedin.com/in/jane") or a profile id ("jane").
     * An address is opened as it is; an id opens the LinkedIn app's profile when the app is
     * installed, else the profile's web page.
     */
    public static Intent getOpenLinkedinIntent(Context context, String idOrUrl) {
        String value = idOrUrl == null ? "" : idOrUrl.trim();

        if (value.startsWith("http://") || value.startsWith("https://")) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(value));
        }
        if (value.startsWith("www.") || value.startsWith("linkedin.com")) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + value));
        }

        try {
            context.getPackageManager().getPackageInfo(LINKEDIN_PACKAGE, 0);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("linkedin://profile/" + Uri.encode(value)));
            intent.setPackage(LINKEDIN_PACKAGE);
            return intent;
        } catch (PackageManager.NameNotFoundException e) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.linkedin.com/in/" + Uri.encode(value)));
        }
    }
}
