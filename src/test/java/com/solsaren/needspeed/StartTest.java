/*
 * An empty subclass that takes its whole body from StartJobs.
 */
package com.solsaren.needspeed;

public class StartTest extends com.ralvilin.jobs.StartJobs {
}
