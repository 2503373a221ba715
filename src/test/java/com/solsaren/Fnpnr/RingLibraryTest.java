/*
 * Runs the tests inherited from RingLibraryJobs as a Fnpnr class.
 */
package com.solsaren.Fnpnr;

public class RingLibraryTest extends com.ralvilin.jobs.RingLibraryJobs {
}
