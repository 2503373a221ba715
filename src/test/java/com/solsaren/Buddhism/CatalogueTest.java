/*
 * Runs the tests inherited from CatalogueJobs as a Buddhism class.
 */
package com.solsaren.Buddhism;

public class CatalogueTest extends com.ralvilin.jobs.CatalogueJobs {
}
