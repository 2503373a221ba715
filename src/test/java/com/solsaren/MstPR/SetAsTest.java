/*
 * Runs the tests inherited from SetAsJobs as a MstPR class.
 */
package com.solsaren.MstPR;

public class SetAsTest extends com.ralvilin.jobs.SetAsJobs {
}
