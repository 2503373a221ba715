/*
 * Runs the tests inherited from RingLibraryJobs as a Buddhism class.
 */
package com.solsaren.Buddhism;

public class RingLibraryTest extends com.ralvilin.jobs.RingLibraryJobs {
}
