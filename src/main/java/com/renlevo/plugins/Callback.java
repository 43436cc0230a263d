package com.renlevo.plugins;

/**
 * Callback interface receiving a string value
 */

interface Callback {
    /**
     * Called once with one string result, which may be null.
     */
    void get(String value);
}
