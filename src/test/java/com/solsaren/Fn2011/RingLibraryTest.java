/*
 * Runs the tests inherited from RingLibraryJobs as a Fn2011 class.
 */
package com.solsaren.Fn2011;

public class RingLibraryTest extends com.ralvilin.jobs.RingLibraryJobs {
}
