/*
 * Runs StartJobs against the yeexm app, which AppRunner picks from this package.
 */
package com.evnelia.yeexm;

public class StartTest extends com.ralvilin.jobs.StartJobs {
}
