/*
 * Runs the tests inherited from QuitJobs as a MstPR class.
 */
package com.solsaren.MstPR;

public class QuitTest extends com.ralvilin.jobs.QuitJobs {
}
