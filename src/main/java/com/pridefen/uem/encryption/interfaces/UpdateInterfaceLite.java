/*
 * Single no-argument refresh hook, separate from the two UserInterface update forms.
 */
package com.pridefen.uem.encryption.interfaces;

public interface UpdateInterfaceLite {

    void updateInterfaceLite();
}
