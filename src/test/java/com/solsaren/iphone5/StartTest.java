/*
 * An empty subclass that takes its whole body from StartJobs.
 */
package com.solsaren.iphone5;

public class StartTest extends com.ralvilin.jobs.StartJobs {
}
