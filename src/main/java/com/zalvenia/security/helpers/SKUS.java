package com.zalvenia.security.helpers;

public class SKUS {

    /**
     * Product ID for the one-year subscription; must match the store entry character for
     * character.
     */
    public static final String Y1 = "1year.subscriprion.zis.android.119";

}
