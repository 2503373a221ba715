/*
 * Runs the tests inherited from CatalogueJobs as a Fn2011 class.
 */
package com.solsaren.Fn2011;

public class CatalogueTest extends com.ralvilin.jobs.CatalogueJobs {
}
