/*
 * Runs the tests inherited from WebLibraryJobs as a Fnpnr class.
 */
package com.solsaren.Fnpnr;

public class WebLibraryTest extends com.ralvilin.jobs.WebLibraryJobs {
}
