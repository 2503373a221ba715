/*
 * Runs the tests inherited from CatalogueJobs as a MstPR class.
 */
package com.solsaren.MstPR;

public class CatalogueTest extends com.ralvilin.jobs.CatalogueJobs {
}
