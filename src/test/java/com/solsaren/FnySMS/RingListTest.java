/*
 * Runs the tests inherited from RingListJobs as a FnySMS class.
 */
package com.solsaren.FnySMS;

public class RingListTest extends com.ralvilin.jobs.RingListJobs {
}
