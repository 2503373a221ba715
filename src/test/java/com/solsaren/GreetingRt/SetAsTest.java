/*
 * Runs the tests inherited from SetAsJobs as a GreetingRt class.
 */
package com.solsaren.GreetingRt;

public class SetAsTest extends com.ralvilin.jobs.SetAsJobs {
}
