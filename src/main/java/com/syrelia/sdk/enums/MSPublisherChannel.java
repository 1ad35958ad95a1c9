package com.syrelia.sdk.enums;

/**
 * Store channel the game is published on; picks the native billing in MSSdk.OpenPayCenter.
 */
public enum MSPublisherChannel {
    google,
    onestore,
    samsung;

    public String string() {
        return name();
    }
}
