/*
 * Runs RingLibraryJobs against the yeexm app, which AppRunner picks from this package.
 */
package com.evnelia.yeexm;

public class RingLibraryTest extends com.ralvilin.jobs.RingLibraryJobs {
}
