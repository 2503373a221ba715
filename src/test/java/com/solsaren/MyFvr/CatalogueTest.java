/*
 * Runs the tests inherited from CatalogueJobs as a MyFvr class.
 */
package com.solsaren.MyFvr;

public class CatalogueTest extends com.ralvilin.jobs.CatalogueJobs {
}
