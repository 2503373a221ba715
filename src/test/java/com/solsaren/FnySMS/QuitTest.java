/*
 * Runs the tests inherited from QuitJobs as a FnySMS class.
 */
package com.solsaren.FnySMS;

public class QuitTest extends com.ralvilin.jobs.QuitJobs {
}
