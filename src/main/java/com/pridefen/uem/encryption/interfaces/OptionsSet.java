/*
 * Supplies the list of ItemOption.Options values that an item offers.
 */
package com.pridefen.uem.encryption.interfaces;

import com.pridefen.uem.encryption.itemoptionsmenu.ItemOption;

import java.util.List;

public interface OptionsSet {

    List<ItemOption.Options> getOptionsSet();
}
