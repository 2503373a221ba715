/*
 * Runs the tests inherited from SetAsJobs as a FnySMS class.
 */
package com.solsaren.FnySMS;

public class SetAsTest extends com.ralvilin.jobs.SetAsJobs {
}
