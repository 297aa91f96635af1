package com.teltario.selfiemaster.beautylive;

import java.util.LinkedList;
import java.util.List;

/**
 * Observers are kept in registration order in a list created on first registration. equals decides
 * which ones count as duplicates.
 */
public class Observable2<ObservedType> {
    private List<Observer2<ObservedType>> observers;

    /**
     * Adds the provided observer. If the provided observer is already registered, doesn't do anything.
     * If the provided observer is {@code null} throws {@link java.lang.IllegalArgumentException}.
     */
    public synchronized void registerObserver(Observer2<ObservedType> observer){
        if(observer == null){
            throw new IllegalArgumentException("Tried to register a null observer");
        } else if(observers == null) {
            observers = new LinkedList<>();
        } else if(observers.contains(observer)){
            return;
        }

        observers.add(observer);
    }

    /**
     * Returns the number of current registered observers
     */
    public synchronized int countObservers() {
        if(observers != null) return observers.size();
        else return 0;
    }

    /**
     * Notify all current registered observers the {@param observedObject}
     */
    public void notifyObservers(ObservedType observedObject){
        // Does nothing before the first registration. Otherwise calls observers in registration
        // order.
        List<Observer2<ObservedType>> snapshot = null;
        synchronized (this) {
            if(observers != null) snapshot = new LinkedList<>(observers);
        }
        if(snapshot != null) {
            for (Observer2<ObservedType> observer : snapshot){
                observer.onObserved(observedObject);
            }
        }
    }

    /**
     * Remove the {@param observer}, if presented.
     * If the provided observer is {@code null} throws {@link java.lang.IllegalArgumentException}.
     */
    public synchronized void unregisterObserver(Observer2<ObservedType> observer) {
        if(observer == null) {
            throw new IllegalArgumentException("Tried to un-register a null observer");
        } else if(observers != null && observers.contains(observer)) {
            // The list stays allocated when emptied. hasNoObservers treats null and empty the
            // same.
            observers.remove(observer);
        }
    }

    public synchronized boolean hasNoObservers() {
        return observers == null || observers.size() == 0;
    }
}
