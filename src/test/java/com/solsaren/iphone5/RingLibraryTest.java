/*
 * An empty subclass that takes its whole body from RingLibraryJobs.
 */
package com.solsaren.iphone5;

public class RingLibraryTest extends com.ralvilin.jobs.RingLibraryJobs {
}
