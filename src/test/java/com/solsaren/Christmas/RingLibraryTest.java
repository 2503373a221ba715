/*
 * Runs the tests inherited from RingLibraryJobs as a Christmas class.
 */
package com.solsaren.Christmas;

public class RingLibraryTest extends com.ralvilin.jobs.RingLibraryJobs {
}
