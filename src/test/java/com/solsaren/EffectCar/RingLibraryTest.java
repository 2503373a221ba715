/*
 * Runs the tests inherited from RingLibraryJobs as an EffectCar class.
 */
package com.solsaren.EffectCar;

public class RingLibraryTest extends com.ralvilin.jobs.RingLibraryJobs {
}
