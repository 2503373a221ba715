/*
 * An empty subclass that takes its whole body from StartJobs.
 */
package com.solsaren.Whistle;

public class StartTest extends com.ralvilin.jobs.StartJobs {
}
