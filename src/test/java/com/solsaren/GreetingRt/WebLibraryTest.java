/*
 * Runs the tests inherited from WebLibraryJobs as a GreetingRt class.
 */
package com.solsaren.GreetingRt;

public class WebLibraryTest extends com.ralvilin.jobs.WebLibraryJobs {
}
