/*
 * Runs the tests inherited from WebLibraryJobs as an EffectCar class.
 */
package com.solsaren.EffectCar;

public class WebLibraryTest extends com.ralvilin.jobs.WebLibraryJobs {
}
