/*
 * Runs the tests inherited from QuitJobs as a Thanksgiving class.
 */
package com.solsaren.Thanksgiving;

public class QuitTest extends com.ralvilin.jobs.QuitJobs {
}
