/*
 * Runs the tests inherited from StartJobs as a BstMR class.
 */
package com.solsaren.BstMR;

public class StartTest extends com.ralvilin.jobs.StartJobs {
}
