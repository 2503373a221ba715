/*
 * Runs the tests inherited from WebLibraryJobs as a MstPR class.
 */
package com.solsaren.MstPR;

public class WebLibraryTest extends com.ralvilin.jobs.WebLibraryJobs {
}
