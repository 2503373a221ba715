/*
 * Runs the tests inherited from QuitJobs as a MyFvr class.
 */
package com.solsaren.MyFvr;

public class QuitTest extends com.ralvilin.jobs.QuitJobs {
}
