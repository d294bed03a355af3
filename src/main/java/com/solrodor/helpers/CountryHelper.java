package com.solrodor.helpers;

import android.content.Context;

import java.util.Locale;

/**
 * Flag images of countries, named flag_ and the lowercase ISO 3166 two-letter code.
 */
public class CountryHelper {

    /**
     * The flag drawable's id, or 0 when the code is null or the app has no flag for it.
     */
    public static int getFlagImageId(Context context, String iso2) {
        if (iso2 == null || iso2.isEmpty()) {
            return 0;
        }
        return context.getResources().getIdentifier(
                "flag_" + iso2.toLowerCase(Locale.ROOT), "drawable", context.getPackageName());
    }
}
