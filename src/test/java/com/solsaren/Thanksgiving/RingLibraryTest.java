/*
 * Runs the tests inherited from RingLibraryJobs as a Thanksgiving class.
 */
package com.solsaren.Thanksgiving;

public class RingLibraryTest extends com.ralvilin.jobs.RingLibraryJobs {
}
