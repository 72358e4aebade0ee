/*
 * Exposes a previous KeyStrength value and a request to refresh its summary.
 */
package com.pridefen.uem.encryption.interfaces;

import com.pridefen.uem.encryption.enums.KeyStrength;

public interface KeyStrengthApi {

    KeyStrength getPreviousKeyStrength();

    void updateKeyStrengthSummary();
}
