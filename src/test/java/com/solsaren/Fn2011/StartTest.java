/*
 * Runs the tests inherited from StartJobs as a Fn2011 class.
 */
package com.solsaren.Fn2011;

public class StartTest extends com.ralvilin.jobs.StartJobs {
}
