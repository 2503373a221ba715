/*
 * Runs the tests inherited from RingLibraryJobs as a MyFvr class.
 */
package com.solsaren.MyFvr;

public class RingLibraryTest extends com.ralvilin.jobs.RingLibraryJobs {
}
