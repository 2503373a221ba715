/*
 * Runs the tests inherited from QuitJobs as a Christmas class.
 */
package com.solsaren.Christmas;

public class QuitTest extends com.ralvilin.jobs.QuitJobs {
}
