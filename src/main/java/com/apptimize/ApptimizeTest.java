/*
 * Base class for code-block tests. The compiler enforces only baseline; variant methods are
 * matched by name at run time, so a renamed variant method is not found and baseline runs instead.
 */
package com.apptimize;

/**
 * A code-block test: the app subclasses it with baseline() and one public no-argument method per variant, named
 * as the variant's method in the config. ApptimizeEngine.runTestByName runs the method of the user's variant, or
 * baseline() when there is none.
 */
public abstract class ApptimizeTest {
    public abstract void baseline();
}
