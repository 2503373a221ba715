/*
 * Runs the tests inherited from QuitJobs as a Fn2011 class.
 */
package com.solsaren.Fn2011;

public class QuitTest extends com.ralvilin.jobs.QuitJobs {
}
