/*
 * Runs the tests inherited from WebLibraryJobs as a Fn2011 class.
 */
package com.solsaren.Fn2011;

public class WebLibraryTest extends com.ralvilin.jobs.WebLibraryJobs {
}
