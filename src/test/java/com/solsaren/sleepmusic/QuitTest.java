/*
 * An empty subclass that takes its whole body from QuitJobs.
 */
package com.solsaren.sleepmusic;

public class QuitTest extends com.ralvilin.jobs.QuitJobs {
}
