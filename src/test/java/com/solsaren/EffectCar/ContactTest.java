/*
 * Runs the tests inherited from ContactJobs as an EffectCar class.
 */
package com.solsaren.EffectCar;

public class ContactTest extends com.ralvilin.jobs.ContactJobs {
}
