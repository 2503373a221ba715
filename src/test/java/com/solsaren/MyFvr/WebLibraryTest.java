/*
 * Runs the tests inherited from WebLibraryJobs as a MyFvr class.
 */
package com.solsaren.MyFvr;

public class WebLibraryTest extends com.ralvilin.jobs.WebLibraryJobs {
}
