/*
 * An empty subclass that takes its whole body from RingLibraryJobs.
 */
package com.solsaren.Xmas;

public class RingLibraryTest extends com.ralvilin.jobs.RingLibraryJobs {
}
