/*
 * Lets a view be turned to an angle given in degrees.
 */
package com.teltario.selfiemaster.component;

public interface Rotatable {

    // Set rotation
    public void rotateTo(int degrees);

}
