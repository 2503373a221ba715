/*
 * Runs QuitJobs against the yeexm app, which AppRunner picks from this package.
 */
package com.evnelia.yeexm;

public class QuitTest extends com.ralvilin.jobs.QuitJobs {
}
