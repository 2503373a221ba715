/*
 * Runs SetAsJobs against the yeexm app, which AppRunner picks from this package.
 */
package com.evnelia.yeexm;

public class SetAsTest extends com.ralvilin.jobs.SetAsJobs {
}
