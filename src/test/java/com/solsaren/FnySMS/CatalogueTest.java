/*
 * Runs the tests inherited from CatalogueJobs as a FnySMS class.
 */
package com.solsaren.FnySMS;

public class CatalogueTest extends com.ralvilin.jobs.CatalogueJobs {
}
