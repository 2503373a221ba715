/*
 * Runs the tests inherited from QuitJobs as a BstMR class.
 */
package com.solsaren.BstMR;

public class QuitTest extends com.ralvilin.jobs.QuitJobs {
}
