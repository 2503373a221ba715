/*
 * Runs the tests inherited from StartJobs as a MstPR class.
 */
package com.solsaren.MstPR;

public class StartTest extends com.ralvilin.jobs.StartJobs {
}
