/*
 * Runs the tests inherited from CatalogueJobs as a Whistle class.
 */
package com.solsaren.Whistle;

public class CatalogueTest extends com.ralvilin.jobs.CatalogueJobs {
}
