/*
 * Subject side of an observer pattern: observers register and unregister, and notifyObservers
 * passes any parameters, with Events naming the kinds of change that can be sent.
 */
package com.pridefen.uem.encryption.interfaces;

public interface Observable {

    enum Events {
        TreeStructureChanged,
        FolderContentsChanged,
        FolderInsideWasCreated,
    }

    void registerObserver(Observer observer);

    void unregisterObserver(Observer observer);

    void notifyObservers(Object... params);
}
