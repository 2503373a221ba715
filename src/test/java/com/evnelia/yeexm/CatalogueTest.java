/*
 * Runs CatalogueJobs against the yeexm app, which AppRunner picks from this package.
 */
package com.evnelia.yeexm;

public class CatalogueTest extends com.ralvilin.jobs.CatalogueJobs {
}
