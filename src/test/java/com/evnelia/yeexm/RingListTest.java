/*
 * Runs RingListJobs against the yeexm app, which AppRunner picks from this package.
 */
package com.evnelia.yeexm;

public class RingListTest extends com.ralvilin.jobs.RingListJobs {
}
