/*
 * Runs the tests inherited from SetAsJobs as a Christmas class.
 */
package com.solsaren.Christmas;

public class SetAsTest extends com.ralvilin.jobs.SetAsJobs {
}
