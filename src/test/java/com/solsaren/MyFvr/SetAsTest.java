/*
 * Runs the tests inherited from SetAsJobs as a MyFvr class.
 */
package com.solsaren.MyFvr;

public class SetAsTest extends com.ralvilin.jobs.SetAsJobs {
}
