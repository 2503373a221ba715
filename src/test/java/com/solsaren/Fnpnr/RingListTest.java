/*
 * Runs the tests inherited from RingListJobs as a Fnpnr class.
 */
package com.solsaren.Fnpnr;

public class RingListTest extends com.ralvilin.jobs.RingListJobs {
}
