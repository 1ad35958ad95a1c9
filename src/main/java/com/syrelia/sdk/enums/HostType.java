package com.syrelia.sdk.enums;

/**
 * Server environment chosen by MSSdk.setEnv; HostConfig.setHostType maps each to its hosts.
 */
public enum HostType {
    pro_hk,
    pro_vg
}
