/*
 * An empty subclass that takes its whole body from QuitJobs.
 */
package com.solsaren.Xmas;

public class QuitTest extends com.ralvilin.jobs.QuitJobs {
}
