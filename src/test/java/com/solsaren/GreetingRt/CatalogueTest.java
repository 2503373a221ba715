/*
 * Runs the tests inherited from CatalogueJobs as a GreetingRt class.
 */
package com.solsaren.GreetingRt;

public class CatalogueTest extends com.ralvilin.jobs.CatalogueJobs {
}
