/*
 * Runs the tests inherited from WebLibraryJobs as a Thanksgiving class.
 */
package com.solsaren.Thanksgiving;

public class WebLibraryTest extends com.ralvilin.jobs.WebLibraryJobs {
}
