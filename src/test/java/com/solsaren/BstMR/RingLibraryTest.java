/*
 * Runs the tests inherited from RingLibraryJobs as a BstMR class.
 */
package com.solsaren.BstMR;

public class RingLibraryTest extends com.ralvilin.jobs.RingLibraryJobs {
}
