/*
 * Shared numeric constants kept as boxed Long and Double values: time unit factors, scale divisors
 * of 100 and 1000, one, and the natural log of two.
 */
package com.teltario.camera2.util2;

public class NumericConstants {
    public static final Long nanosPerSecond = 1000000000L;
    public static final Long millisPerSecond = 1000L;

    public static final Long centiScale = 100L;
    public static final Long centiDivisor = 100L;
    public static final Long millisDivisor = 1000L;
    public static final Long centiDivisorB = 100L;

    public static final Long unitOne = 1L;
    /**
     * Computed once at class load; about 0.693.
     */
    public static final Double naturalLogOfTwo = Math.log(2.0);
}
