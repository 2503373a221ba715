/*
 * An empty subclass that takes its whole body from SetAsJobs.
 */
package com.solsaren.sleepmusic;

public class SetAsTest extends com.ralvilin.jobs.SetAsJobs {
}
