/*
 * Runs the tests inherited from StartJobs as a Fnpnr class.
 */
package com.solsaren.Fnpnr;

public class StartTest extends com.ralvilin.jobs.StartJobs {
}
