/*
 * Runs the tests inherited from RingListJobs as a GreetingRt class.
 */
package com.solsaren.GreetingRt;

public class RingListTest extends com.ralvilin.jobs.RingListJobs {
}
