/*
 * Runs the tests inherited from SetAsJobs as a Buddhism class.
 */
package com.solsaren.Buddhism;

public class SetAsTest extends com.ralvilin.jobs.SetAsJobs {
}
