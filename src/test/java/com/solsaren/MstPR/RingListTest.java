/*
 * Runs the tests inherited from RingListJobs as a MstPR class.
 */
package com.solsaren.MstPR;

public class RingListTest extends com.ralvilin.jobs.RingListJobs {
}
