/*
 * Runs the tests inherited from WebLibraryJobs as a Buddhism class.
 */
package com.solsaren.Buddhism;

public class WebLibraryTest extends com.ralvilin.jobs.WebLibraryJobs {
}
