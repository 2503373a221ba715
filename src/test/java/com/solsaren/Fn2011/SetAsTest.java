/*
 * Runs the tests inherited from SetAsJobs as a Fn2011 class.
 */
package com.solsaren.Fn2011;

public class SetAsTest extends com.ralvilin.jobs.SetAsJobs {
}
