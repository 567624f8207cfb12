/*
 * Decides from telephony data whether the device appears to be in the listed EU countries.
 * getCountryCode prefers the SIM country and falls back to the network country on non-CDMA phones.
 * It returns a lower-case two-letter code or null. isEuCountry then matches that code against the
 * list and treats an unknown country as EU. It always answers false on CDMA phones.
 */
package com.ralrarex.burstcam;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Locale;

public class GeoUtil {

    /**
     * Static switch for the Log.d traces below; off by default.
     */
    static boolean debug = false;

    private static final String[] euCountryCodes = {
            "be",
            "bg",
            "cz",
            "dk",
            "de",
            "ee",
            "ie",
            "gr",
            "es",
            "fr",
            "hr",
            "it",
            "cy",
            "lv",
            "lt",
            "lu",
            "hu",
            "mt",
            "nl",
            "at",
            "pl",
            "pt",
            "ro",
            "si",
            "sk",
            "fi",
            "se",
            "gb"
    };

    public static boolean isEuCountry(Context context) {
        boolean isEu = false;
        /* Non-CDMA only */
        if (!isCdmaPhone(context)) {
            String countryCode = getCountryCode(context);

            if (debug) Log.d("Geo", "country: " + countryCode);
            if (countryCode != null) {
                for (int i = 0; i < euCountryCodes.length; i++) {
                    if (countryCode.equals(euCountryCodes[i])) {
                        isEu = true;
                        break;
                    }
                }
            }
            else {
                // No country could be found, so the device is counted as EU.
                isEu = true;
            }
        }
        return isEu;
    }

    private static boolean isCdmaPhone(Context context) {
        boolean isCdma = false;
        try {
            // Any failure, including a missing telephony service, counts as not CDMA.
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            int phoneType = tm.getPhoneType();
            isCdma = (phoneType == TelephonyManager.PHONE_TYPE_CDMA);
        }
        catch (Exception e) {
        }
        return isCdma;
    }

    public static String getCountryCode(Context context) {
        String countryCode = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            /* Try getting country of SIM */
            countryCode = tm.getSimCountryIso();
            // Only a two-letter code is accepted; null or any other length falls through to the
            // network country. For example, "FR" becomes "fr".
            if (countryCode != null && countryCode.length() == 2) {
                if (debug) Log.d("Geo", "country from SIM");
                countryCode = countryCode.toLowerCase(Locale.US);
            }
            else if (!isCdmaPhone(context)) {
                /* Try getting country of current network */
                countryCode = tm.getNetworkCountryIso();
                if (countryCode != null && countryCode.length() == 2) {
                    if (debug) Log.d("Geo", "country from network");
                    countryCode = countryCode.toLowerCase(Locale.US);
                }
                else {
                    // A network code of the wrong length is discarded rather than returned.
                    countryCode = null;
                }
            }
            else {
                // CDMA phones skip the network lookup and get null.
                countryCode = null;
            }
        }
        catch (Exception e) {
            Log.e("Geo", "Unable to check country code", e);
            countryCode = null;
        }
        return countryCode;
    }
}
