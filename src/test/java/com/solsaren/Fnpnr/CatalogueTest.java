/*
 * Runs the tests inherited from CatalogueJobs as a Fnpnr class.
 */
package com.solsaren.Fnpnr;

public class CatalogueTest extends com.ralvilin.jobs.CatalogueJobs {
}
