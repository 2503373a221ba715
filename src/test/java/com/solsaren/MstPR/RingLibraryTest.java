/*
 * Runs the tests inherited from RingLibraryJobs as a MstPR class.
 */
package com.solsaren.MstPR;

public class RingLibraryTest extends com.ralvilin.jobs.RingLibraryJobs {
}
