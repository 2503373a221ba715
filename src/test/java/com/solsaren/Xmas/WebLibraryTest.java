/*
 * An empty subclass that takes its whole body from WebLibraryJobs.
 */
package com.solsaren.Xmas;

public class WebLibraryTest extends com.ralvilin.jobs.WebLibraryJobs {
}
