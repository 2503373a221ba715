/*
 * An empty subclass that takes its whole body from RingListJobs.
 */
package com.solsaren.Whistle;

public class RingListTest extends com.ralvilin.jobs.RingListJobs {
}
