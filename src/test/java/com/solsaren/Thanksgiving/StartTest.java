/*
 * Runs the tests inherited from StartJobs as a Thanksgiving class.
 */
package com.solsaren.Thanksgiving;

public class StartTest extends com.ralvilin.jobs.StartJobs {
}
