/*
 * Runs the tests inherited from StartJobs as a Christmas class.
 */
package com.solsaren.Christmas;

public class StartTest extends com.ralvilin.jobs.StartJobs {
}
