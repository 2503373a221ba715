/*
 * Runs the tests inherited from StartJobs as an EffectCar class.
 */
package com.solsaren.EffectCar;

public class StartTest extends com.ralvilin.jobs.StartJobs {
}
