/*
 * Runs the tests inherited from StartJobs as a FnySMS class.
 */
package com.solsaren.FnySMS;

public class StartTest extends com.ralvilin.jobs.StartJobs {
}
