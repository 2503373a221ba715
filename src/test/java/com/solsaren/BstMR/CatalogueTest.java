/*
 * Runs the tests inherited from CatalogueJobs as a BstMR class.
 */
package com.solsaren.BstMR;

public class CatalogueTest extends com.ralvilin.jobs.CatalogueJobs {
}
