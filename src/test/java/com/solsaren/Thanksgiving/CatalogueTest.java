/*
 * Runs the tests inherited from CatalogueJobs as a Thanksgiving class.
 */
package com.solsaren.Thanksgiving;

public class CatalogueTest extends com.ralvilin.jobs.CatalogueJobs {
}
