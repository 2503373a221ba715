/*
 * An empty subclass that takes its whole body from RingLibraryJobs.
 */
package com.solsaren.needspeed;

public class RingLibraryTest extends com.ralvilin.jobs.RingLibraryJobs {
}
