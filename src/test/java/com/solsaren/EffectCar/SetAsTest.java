/*
 * Runs the tests inherited from SetAsJobs as an EffectCar class.
 */
package com.solsaren.EffectCar;

public class SetAsTest extends com.ralvilin.jobs.SetAsJobs {
}
