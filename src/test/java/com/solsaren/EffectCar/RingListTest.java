/*
 * Runs the tests inherited from RingListJobs as an EffectCar class.
 */
package com.solsaren.EffectCar;

public class RingListTest extends com.ralvilin.jobs.RingListJobs {
}
