/*
 * Mutable width and height pair whose natural order is by area; comparing to null or to a
 * non-Size2 throws IllegalArgumentException.
 */
package com.teltario.selfiemaster.camera2;

public class Size2 implements Comparable {
    public int width;
    public int height;

    public Size2() {

    }

    public Size2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public int compareTo(Object o) {

        if (null == o || false == (o instanceof Size2)) {
            throw new IllegalArgumentException();
        }

        Size2 that = (Size2) o;

        // Only areas are compared, so 4x3 and 6x2 both give 12 and compare as equal even though
        // their shapes differ.
        long eval1 = this.height * this.width;
        long eval2 = that.width * that.height;

        int result = 0;
        if (eval1 == eval2) {
            result = 0;
        } else if (eval1 < eval2) {
            result = -1;
        } else {
            result = 1;
        }

        return result;
    }

    @Override
    public String toString() {
        return String.format("Size(Width=%s, Height=%s)", this.width, this.height);
    }
}
