/*
 * Runs the tests inherited from RingListJobs as a MyFvr class.
 */
package com.solsaren.MyFvr;

public class RingListTest extends com.ralvilin.jobs.RingListJobs {
}
