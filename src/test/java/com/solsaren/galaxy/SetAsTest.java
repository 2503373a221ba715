/*
 * An empty subclass that takes its whole body from SetAsJobs.
 */
package com.solsaren.galaxy;

public class SetAsTest extends com.ralvilin.jobs.SetAsJobs {
}
