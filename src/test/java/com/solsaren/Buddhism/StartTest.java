/*
 * Runs the tests inherited from StartJobs as a Buddhism class.
 */
package com.solsaren.Buddhism;

public class StartTest extends com.ralvilin.jobs.StartJobs {
}
