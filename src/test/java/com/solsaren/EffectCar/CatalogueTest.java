/*
 * Runs the tests inherited from CatalogueJobs as an EffectCar class.
 */
package com.solsaren.EffectCar;

public class CatalogueTest extends com.ralvilin.jobs.CatalogueJobs {
}
