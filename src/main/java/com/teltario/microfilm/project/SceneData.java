/*
 * Holds data for a scene that insertScene() places at duration, with extraFrames as the inserted
 * length.
 */
package com.teltario.microfilm.project;

public class SceneData {
    public long timeStamp = -1;
    public boolean reversed = false;
    public float[] startPoints;
    public float[] endPoints;
    public int[] weights;
    public int duration;
    public float[] controlPoints;
    public float[] levels;
    public int extraFrames = 0;

    /**
     * The copy shares the weights and point arrays with this object, and controlPoints, levels and
     * extraFrames stay at their defaults.
     */
    public SceneData copy() {
        SceneData data = new SceneData();
        data.timeStamp = timeStamp;
        data.reversed = reversed;
        data.duration = duration;
        data.weights = weights;
        data.startPoints = startPoints;
        data.endPoints = endPoints;
        return data;
    }

    @Override
    public Object clone() {
        return copy();
    }
}
