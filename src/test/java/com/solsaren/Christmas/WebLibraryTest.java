/*
 * Runs the tests inherited from WebLibraryJobs as a Christmas class.
 */
package com.solsaren.Christmas;

public class WebLibraryTest extends com.ralvilin.jobs.WebLibraryJobs {
}
