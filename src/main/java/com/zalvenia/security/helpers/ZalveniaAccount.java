/*
 * Holds the session key read from SP; SP.getZalveniaAccount builds one only when a key is stored.
 */
package com.zalvenia.security.helpers;

/**
 * The stored vendor account; the session key goes with requests made on its behalf.
 */
public class ZalveniaAccount {
    public String sessionKey;

    public ZalveniaAccount(String sessionKey) {
        this.sessionKey = sessionKey;
    }
}
