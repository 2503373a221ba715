/*
 * Runs the tests inherited from QuitJobs as a GreetingRt class.
 */
package com.solsaren.GreetingRt;

public class QuitTest extends com.ralvilin.jobs.QuitJobs {
}
