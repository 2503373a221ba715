/*
 * An empty subclass that takes its whole body from StartJobs.
 */
package com.solsaren.racecar;

public class StartTest extends com.ralvilin.jobs.StartJobs {
}
