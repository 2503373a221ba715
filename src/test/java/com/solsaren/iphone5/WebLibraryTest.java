/*
 * An empty subclass that takes its whole body from WebLibraryJobs.
 */
package com.solsaren.iphone5;

public class WebLibraryTest extends com.ralvilin.jobs.WebLibraryJobs {
}
