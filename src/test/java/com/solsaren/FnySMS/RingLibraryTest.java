/*
 * Runs the tests inherited from RingLibraryJobs as a FnySMS class.
 */
package com.solsaren.FnySMS;

public class RingLibraryTest extends com.ralvilin.jobs.RingLibraryJobs {
}
