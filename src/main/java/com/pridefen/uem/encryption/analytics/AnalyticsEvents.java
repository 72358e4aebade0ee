/*
 * Lists analytics event kinds, each holding a readable label that getValue returns.
 */
package com.pridefen.uem.encryption.analytics;

public enum  AnalyticsEvents {

    NETWORK_ERROR("Network error"),;


    private String value;

    AnalyticsEvents(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
