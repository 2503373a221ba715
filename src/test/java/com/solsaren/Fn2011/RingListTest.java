/*
 * Runs the tests inherited from RingListJobs as a Fn2011 class.
 */
package com.solsaren.Fn2011;

public class RingListTest extends com.ralvilin.jobs.RingListJobs {
}
