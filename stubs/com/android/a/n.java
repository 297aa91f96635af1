package com.android.a;

/**
 * Plain stand-in for the shrunk gallery EXIF writer's rational value (com.android.a.n): a
 * numerator over a denominator.
 */
public class n {
    private final long numerator;
    private final long denominator;

    public n(long numerator, long denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    double toDouble() {
        return denominator == 0 ? 0 : (double) numerator / denominator;
    }

    @Override
    public String toString() {
        return numerator + "/" + denominator;
    }
}
