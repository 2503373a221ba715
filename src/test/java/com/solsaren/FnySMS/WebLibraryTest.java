/*
 * Runs the tests inherited from WebLibraryJobs as a FnySMS class.
 */
package com.solsaren.FnySMS;

public class WebLibraryTest extends com.ralvilin.jobs.WebLibraryJobs {
}
