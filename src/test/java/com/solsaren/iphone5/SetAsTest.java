/*
 * An empty subclass that takes its whole body from SetAsJobs.
 */
package com.solsaren.iphone5;

public class SetAsTest extends com.ralvilin.jobs.SetAsJobs {
}
