/*
 * Runs the tests inherited from QuitJobs as an EffectCar class.
 */
package com.solsaren.EffectCar;

public class QuitTest extends com.ralvilin.jobs.QuitJobs {
}
