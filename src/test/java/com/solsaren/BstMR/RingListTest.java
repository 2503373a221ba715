/*
 * Runs the tests inherited from RingListJobs as a BstMR class.
 */
package com.solsaren.BstMR;

public class RingListTest extends com.ralvilin.jobs.RingListJobs {
}
