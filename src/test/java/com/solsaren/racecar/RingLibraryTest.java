/*
 * An empty subclass that takes its whole body from RingLibraryJobs.
 */
package com.solsaren.racecar;

public class RingLibraryTest extends com.ralvilin.jobs.RingLibraryJobs {
}
