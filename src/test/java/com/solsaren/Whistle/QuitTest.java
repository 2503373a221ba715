/*
 * Runs the tests inherited from QuitJobs as a Whistle class.
 */
package com.solsaren.Whistle;

public class QuitTest extends com.ralvilin.jobs.QuitJobs {
}
