/*
 * Runs the tests inherited from QuitJobs as a Fnpnr class.
 */
package com.solsaren.Fnpnr;

public class QuitTest extends com.ralvilin.jobs.QuitJobs {
}
