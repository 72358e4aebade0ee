/*
 * Package-private contract that tracks checked items by long id, with a count, bulk uncheck and
 * export as a Set.
 */
package com.pridefen.uem.encryption.fragments.adapter;

import java.util.Set;

interface CheckerInterface {

    int getCheckedCount();

    boolean isChecked(long id);

    void checkItem(long id);

    void uncheckItem(long id);

    void uncheckAll();

    Set<Long> exportCheckedIds();

}
