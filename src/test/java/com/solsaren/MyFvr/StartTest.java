/*
 * Runs the tests inherited from StartJobs as a MyFvr class.
 */
package com.solsaren.MyFvr;

public class StartTest extends com.ralvilin.jobs.StartJobs {
}
