/*
 * Keeps a main mode state, a secondary one and a list of states, all given at construction; only
 * the main state has a getter.
 */
package com.teltario.camera2.capturemode;

import java.util.LinkedList;

public class CaptureStateHolder {

    private AbstractModeInfo mainState;
    private AbstractModeInfo secondaryState;
    private LinkedList<AbstractModeInfo> stateList;

    public CaptureStateHolder(AbstractModeInfo main, AbstractModeInfo secondary, LinkedList<AbstractModeInfo> all) {
        mainState = main;
        secondaryState = secondary;
        stateList = all;
    }

    public AbstractModeInfo getMainState() {
        return mainState;
    }
}
