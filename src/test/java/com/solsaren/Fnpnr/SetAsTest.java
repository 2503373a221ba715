/*
 * Runs the tests inherited from SetAsJobs as a Fnpnr class.
 */
package com.solsaren.Fnpnr;

public class SetAsTest extends com.ralvilin.jobs.SetAsJobs {
}
