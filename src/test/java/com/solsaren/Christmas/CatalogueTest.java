/*
 * Runs the tests inherited from CatalogueJobs as a Christmas class.
 */
package com.solsaren.Christmas;

public class CatalogueTest extends com.ralvilin.jobs.CatalogueJobs {
}
