/*
 * Starts AirwatchMain through the launcher on the shipped airwatch.properties, with the readout
 * interval cut to half a second and the server URL replaced. Output is checked by capturing
 * System.out, where status-bus publications and alerts are printed. Operator commands and signals
 * then go through Launcher.execute. After each test the subsystem is halted, the run-mode property
 * is cleared and standard output is restored.
 */
package org.galvirio.ccs.subsystem.airwatch.main;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bootstrap.Launcher;
import org.galvirio.ccs.bus.data.RunMode;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Starts AirwatchMain through the launcher on its shipped settings, reading the tests' JSON file,
 * and watches the status bus and the alerts on standard output.
 */
public class AirwatchMainTest {

    /**
     * Kept so that stop can put back the real standard output after captureOutput has replaced it.
     */
    private final PrintStream stdout = System.out;
    private ByteArrayOutputStream out;
    private Subsystem subsys;

    @Before
    public void captureOutput() {
        out = new ByteArrayOutputStream();
        // Auto-flush makes each printed line reach the buffer at once, so awaitOutput can see it
        // while the subsystem is still running.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void stop() {
        if (subsys != null) {
            // Sends HALT only if start got as far as creating the subsystem.
            Launcher.execute(subsys, "signal HALT");
        }
        // Cleared so that the simulation run mode set by one test does not carry over into later
        // tests.
        System.clearProperty(RunMode.PROPERTY);
        System.setOut(stdout);
    }

    private Subsystem start(final String restfulUrl) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = AirwatchMain.class.getResourceAsStream("/airwatch.properties")) {
            settings.load(in);
        }
        // Half a second between readouts keeps the waits in these tests short.
        settings.setProperty("readoutInterval", "PT0.5S");
        settings.setProperty("restfulUrl", restfulUrl);
        subsys = Launcher.start(AirwatchMain.class, settings);
        return subsys;
    }

    private static String testData() {
        // The class-path URL of the JSON file is given as the server URL, so readouts read the
        // file directly with no HTTP server running.
        return AirwatchMainTest.class.getResource("/locations.json").toString();
    }

    private void awaitOutput(final String text) throws InterruptedException {
        // Polls every 100 ms for at most 100 tries, about ten seconds, before asserting. A failure
        // reports the whole captured output as its message.
        for (int i = 0; i < 100 && !out.toString().contains(text); i++) {
            Thread.sleep(100);
        }
        Assert.assertTrue(out.toString(), out.toString().contains(text));
    }

    @Test
    public void readoutPublishesDewPointAndCommandsChangeEnablement() throws Exception {
        start(testData());
        // CLEANROOM1's temperature is a malfunction, so one temperature and the mean of two
        // humidities go into the dew point.
        awaitOutput("calculated/nDewTemps=1, calculated/nDewHumids=2, calculated/dewPoint="
                + Utility.dewPoint(20.0, 45.0));
        awaitOutput("alert AirwatchLimitViolation ALARM: CLEANROOM1/0.5");
        String report = Launcher.execute(subsys, "locations");
        // The report lists each name, then spaces, then its enabled flag. (?s) lets .* match
        // across the report's line breaks.
        Assert.assertTrue(report, report.matches("(?s).*CLEANROOM1 +true.*") && report.matches("(?s).*CLEANROOM2 +true.*"));
        // Location names match regardless of case: "cleanroom1" here and "CleanRoom1" below both
        // refer to CLEANROOM1.
        Assert.assertEquals("OK", Launcher.execute(subsys, "disable cleanroom1"));
        Assert.assertTrue(Launcher.execute(subsys, "locations").matches("(?s).*CLEANROOM1 +false.*"));
        Assert.assertEquals("OK", Launcher.execute(subsys, "enable CleanRoom1"));
        Assert.assertTrue(Launcher.execute(subsys, "locations").matches("(?s).*CLEANROOM1 +true.*"));
        // An unknown name comes back from execute as this message text rather than as an
        // exception.
        Assert.assertEquals("Invalid location name.", Launcher.execute(subsys, "disable NOWHERE"));
    }

    @Test
    public void unreachableServerRaisesSensorIoAndKeepsLocations() throws Exception {
        // Nothing listens on port 1 of localhost, so every readout fails.
        start("http://localhost:1/sensors");
        awaitOutput("alert AirwatchSensorIO WARNING");
        // After the failed reads, the configured locations are still listed, with AUXROOM shown as
        // disabled.
        Assert.assertTrue(Launcher.execute(subsys, "locations").matches("(?s).*AUXROOM +false.*"));
    }

    @Test
    public void simulationReadsSimData() throws Exception {
        // Set before start, so the subsystem reads its simulation data and ignores the unreachable
        // URL. That data gives two temperatures and one humidity for the dew point.
        System.setProperty(RunMode.PROPERTY, "simulation");
        start("http://localhost:1/sensors");
        awaitOutput("CLEANROOM1/0.3/absolute=5400.0");
        awaitOutput("calculated/nDewTemps=2, calculated/nDewHumids=1");
    }

    @Test
    public void stopEndsReadouts() throws Exception {
        start(testData());
        awaitOutput("calculated/dewPoint");
        // STOP answers GO.
        Assert.assertEquals("GO", Launcher.execute(subsys, "signal STOP"));
        out.reset();
        // The dew point is the readout's last publication; the next readout would come after its
        // two-second pause and the half-second interval.
        Thread.sleep(3500);
        // After STOP, not a single line is printed during the wait.
        Assert.assertEquals("", out.toString());
    }

    @Test
    public void haltInterruptsTheRunningReadout() throws Exception {
        start(testData());
        awaitOutput("calculated/dewPoint");
        Launcher.execute(subsys, "signal HALT");
        long begin = System.nanoTime();
        // Without the interrupt this waits for the rest of the readout's two-second pause.
        Assert.assertEquals("OK", Launcher.execute(subsys, "disable CLEANROOM2"));
        // The command must return within one second of the HALT.
        Assert.assertTrue((System.nanoTime() - begin) < 1_000_000_000L);
    }

    @Test
    public void restfulClientPrintsWhatTheServerServes() throws Exception {
        // Given the JSON file's URL, RestfulClient prints what it reads to the captured output.
        RestfulClient.main(new String[]{testData()});
        // Expects a line break and four spaces of indentation between the field name and the
        // location's name.
        awaitOutput("location\n    CLEANROOM1");
        awaitOutput("absolute(Double): 1200.0");
    }
}
