/*
 * Runs the tests inherited from SetAsJobs as a Thanksgiving class.
 */
package com.solsaren.Thanksgiving;

public class SetAsTest extends com.ralvilin.jobs.SetAsJobs {
}
