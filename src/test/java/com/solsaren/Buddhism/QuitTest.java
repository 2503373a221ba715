/*
 * Runs the tests inherited from QuitJobs as a Buddhism class.
 */
package com.solsaren.Buddhism;

public class QuitTest extends com.ralvilin.jobs.QuitJobs {
}
