/*
 * Hands the PNG path to StartScreen through a system property, runs that one JUnit class in this
 * process, prints each failure's stack trace to stderr and maps the result to the exit code.
 */
package de.melvanex.whoscalling;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Starts the app outside of surefire: runs StartScreen under Robolectric, then exits (Robolectric
 * leaves a non-daemon thread behind). An argument names the PNG to write, default
 * target/screen.png.
 */
public class Launcher {
    public static void main(String[] args) {
        System.setProperty("screen.png", args.length > 0 ? args[0] : "target/screen.png");
        // Both properties are set before runClasses, because the Robolectric runner and
        // StartScreen read them only once the run begins.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(StartScreen.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
