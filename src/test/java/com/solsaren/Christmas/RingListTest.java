/*
 * Runs the tests inherited from RingListJobs as a Christmas class.
 */
package com.solsaren.Christmas;

public class RingListTest extends com.ralvilin.jobs.RingListJobs {
}
