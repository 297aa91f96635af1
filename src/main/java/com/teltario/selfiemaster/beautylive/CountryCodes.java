/*
 * Holds a fixed list of seven two-letter codes.
 */
package com.teltario.selfiemaster.beautylive;

public class CountryCodes {
    private static final String[] countryCodes = {
            "tw",
            "us",
            "ph",
            "jp",
            "kr",
            "ca",
            "br"
    };

    /**
     * Returns the shared array itself, so caller edits affect later calls.
     */
    public static String[] getCountryCodes() {
        return countryCodes;
    }
}
