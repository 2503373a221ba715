/*
 * Runs the tests inherited from StartJobs as a GreetingRt class.
 */
package com.solsaren.GreetingRt;

public class StartTest extends com.ralvilin.jobs.StartJobs {
}
