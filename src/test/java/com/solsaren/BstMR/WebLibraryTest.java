/*
 * Runs the tests inherited from WebLibraryJobs as a BstMR class.
 */
package com.solsaren.BstMR;

public class WebLibraryTest extends com.ralvilin.jobs.WebLibraryJobs {
}
