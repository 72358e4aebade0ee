package com.pridefen.uem.encryption.fragments.adapter.itemsanalyzer;

/**
 * Four-call contract: examine crypt states for all items or for one position, refresh marks, and
 * stop crypt-state definition.
 */
public interface ItemsMarksUpdater {

    void examineCryptStates();
    void examineItemCryptState(Integer itemPosition);
    void updateMarkStates();
    void stopCryptStateDefine();
}
