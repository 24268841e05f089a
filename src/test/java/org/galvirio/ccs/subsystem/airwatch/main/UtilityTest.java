/*
 * Runs Utility.dewPoint on six temperature and humidity pairs and checks each result against an
 * expected dew point, allowing some tolerance.
 */
package org.galvirio.ccs.subsystem.airwatch.main;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class UtilityTest {
    
    public UtilityTest() {
    }
    
    @BeforeClass
    public static void setUpClass() {
    }
    
    @AfterClass
    public static void tearDownClass() {
    }
    
    @Before
    public void setUp() {
    }
    
    @After
    public void tearDown() {
    }

    /**
     * The three arrays are read in parallel by index, so they must stay the same length, and
     * DP_DEWS holds the expected result for each pair.
     */
    static final double DP_TEMPS[] = {0, 10, 20, 30, 40, 50};
    static final double DP_HUMIDS[] = {50, 40, 30, 60, 70, 80};
    static final double DP_DEWS[] = {-9.2, -3.0, 1.9, 21.4, 33.5, 45.6};
    
    /**
     * Test of dewPoint method, of class Utility.
     */
    @Test
    public void testDewPoint() {
        System.out.println("dewPoint");
        double dp[] = new double[DP_TEMPS.length];
        for (int i = 0; i < DP_TEMPS.length; i++) {
            dp[i] = Utility.dewPoint(DP_TEMPS[i], DP_HUMIDS[i]);
        }
        // Each computed value may differ from its expected value by at most 1.0, so for the first
        // pair anything from -10.2 to -8.2 passes.
        Assert.assertArrayEquals(DP_DEWS, dp, 1.0);
    }
}
