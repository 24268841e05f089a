package org.galvirio.ccs.subsystem.airwatch.main;

/**
 * Namespace for utility functions. Should make a test.
 *
 */
public class Utility {

    /**
     * Empirical dew point coefficient.
     */
    private final static double ARDEN_B = 17.368;

    /**
     * Empirical dew point coefficient.
     */
    private final static double ARDEN_C = 238.88;

    /**
     * Empirical dew point coefficient.
     */
    private final static double ARDEN_D = 234.5;

    private Utility() {
    }

    /**
     * Arden Buck equation. Assumes air sea level pressure.
     *
     * @param temp The air temperature, in C.
     * @param rh The relative humidity, in %.
     * @return The dew point temperature in C.
     */
    public static double dewPoint(final double temp, final double rh) {
        // gamma = ln(RH/100 · exp((B − T/D)·T/(C+T))). For T = 20 and RH = 50, gamma ≈ 0.642,
        // which gives a dew point of about 9.2 C.
        double gamma = Math.log(rh / 100.
                * Math.exp((ARDEN_B - temp / ARDEN_D)
                        * (temp / (ARDEN_C + temp))));
        // An RH of zero makes gamma −Infinity, and the result is NaN.
        return ARDEN_C * gamma / (ARDEN_B - gamma);
    }
}
