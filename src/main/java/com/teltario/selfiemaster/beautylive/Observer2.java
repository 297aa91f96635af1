/*
 * Callback that Observable2.notifyObservers invokes with each value it publishes.
 */
package com.teltario.selfiemaster.beautylive;

public interface Observer2<ObservedType> {
    void onObserved(ObservedType observedObject);
}
