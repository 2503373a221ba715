/*
 * Runs the tests inherited from RingListJobs as a Buddhism class.
 */
package com.solsaren.Buddhism;

public class RingListTest extends com.ralvilin.jobs.RingListJobs {
}
