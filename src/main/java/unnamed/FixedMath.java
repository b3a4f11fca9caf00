package unnamed;

/**
 * Fixed-point arithmetic utilities (16.16 format) for game math.
 * Provides mul, div, trig (sin/cos/atan/atan2), and angle conversion.
 */
public final class FixedMath {
    /** PI/2 in 16.16 fixed-point. */
    public static final int HALF_PI = FixedMath.divFix(205887, 131072);
    /** PI/4 in 16.16 fixed-point. */
    public static final int QUARTER_PI = FixedMath.divFix(205887, 262144);
    /** 180/PI in 16.16 fixed-point for radians-to-degrees conversion. */
    public static final int RAD_TO_DEG = FixedMath.divFix(11796480, 205887);

    /** Multiplies two 16.16 fixed-point values. Result: (x * y) >> 16. */
    public static int mulFix(int x, int y) {
        return (int) ((long) x * y >> 16);
    }

    /** Divides two 16.16 fixed-point values. Result: ((x << 16) / y) with proper scaling. */
    public static int divFix(int x, int y) {
        // The dividend is shifted by 32 then the quotient by 16 to keep fraction bits; y of 0
        // throws.
        return (int) (((long) x << 32) / y >> 16);
    }

    /** Computes sine using a polynomial approximation for angles in radians (16.16). */
    public static int sin(int angle) {
        int sign = 1;
        // 205887 is pi and 411774 is 2*pi in 16.16; the input is expected in 0..2*pi and folded
        // into the first quadrant.
        if (angle > HALF_PI && angle <= 205887) {
            angle = 205887 - angle;
        } else if (angle > 205887 && angle <= 205887 + HALF_PI) {
            angle -= 205887;
            sign = -1;
        } else if (angle > 205887 + HALF_PI) {
            angle = 411774 - angle;
            sign = -1;
        }
        int angleSq = FixedMath.mulFix(angle, angle);
        return sign * FixedMath.mulFix(FixedMath.mulFix(FixedMath.mulFix(498, angleSq) - 10882, angleSq) + 65536, angle);
    }

    /** Computes cosine using a polynomial approximation for angles in radians (16.16). */
    public static int cos(int angle) {
        int sign = 1;
        if (angle > HALF_PI && angle <= 205887) {
            angle = 205887 - angle;
            sign = -1;
        } else if (angle > HALF_PI && angle <= 205887 + HALF_PI) {
            angle -= 205887;
            sign = -1;
        } else if (angle > 205887 + HALF_PI) {
            angle = 411774 - angle;
        }
        int angleSq = FixedMath.mulFix(angle, angle);
        return (FixedMath.mulFix(FixedMath.mulFix(2328, angleSq) - 32551, angleSq) + 65536) * sign;
    }

    /** Computes arctangent using a polynomial approximation in [-1, 1] (16.16). */
    public static int atan(int x) {
        int xSq = FixedMath.mulFix(x, x);
        // Accurate only for |x| up to 1; atan2 reduces larger ratios with pi/2 - atan(1/x).
        return FixedMath.mulFix(FixedMath.mulFix(FixedMath.mulFix(FixedMath.mulFix(FixedMath.mulFix(1365, xSq) - 5579, xSq) + 11805, xSq) - 21646, xSq) + 65527, x);
    }

    /** Computes a two-argument arctangent; returns degrees in 16.16 fixed-point. */
    public static int atan2(int y, int x) {
        // x is negated before use, so the angle is measured against the flipped x axis; 5898240
        // and 17694720 are 90 and 270 degrees.
        int nx = -x;
        if (nx == 0) {
            return y < 0 ? 17694720 : 5898240;
        }
        int ratio = FixedMath.divFix(y, nx);
        int angle;
        if (ratio > 65536) {
            angle = HALF_PI - FixedMath.atan(FixedMath.divFix(65536, ratio));
        } else if (ratio < -65536) {
            angle = -HALF_PI - FixedMath.atan(FixedMath.divFix(65536, ratio));
        } else {
            angle = FixedMath.atan(ratio);
        }
        int result = y < 0 && nx > 0 ? angle + 411774 : (nx < 0 ? angle + 205887 : angle);
        return FixedMath.toDegrees(result);
    }

    /** Converts a radian angle (16.16) to degrees (same fixed-point format). */
    public static int toDegrees(int radians) {
        return FixedMath.mulFix(RAD_TO_DEG, radians);
    }
}
