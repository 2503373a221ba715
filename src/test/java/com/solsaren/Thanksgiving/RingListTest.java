/*
 * Runs the tests inherited from RingListJobs as a Thanksgiving class.
 */
package com.solsaren.Thanksgiving;

public class RingListTest extends com.ralvilin.jobs.RingListJobs {
}
