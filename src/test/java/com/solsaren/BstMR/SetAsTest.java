/*
 * Runs the tests inherited from SetAsJobs as a BstMR class.
 */
package com.solsaren.BstMR;

public class SetAsTest extends com.ralvilin.jobs.SetAsJobs {
}
