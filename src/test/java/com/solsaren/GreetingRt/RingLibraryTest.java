/*
 * Runs the tests inherited from RingLibraryJobs as a GreetingRt class.
 */
package com.solsaren.GreetingRt;

public class RingLibraryTest extends com.ralvilin.jobs.RingLibraryJobs {
}
