/*
 * An empty subclass that takes its whole body from RingLibraryJobs.
 */
package com.solsaren.Whistle;

public class RingLibraryTest extends com.ralvilin.jobs.RingLibraryJobs {
}
