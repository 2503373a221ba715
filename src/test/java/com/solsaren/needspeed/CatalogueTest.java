/*
 * An empty subclass that takes its whole body from CatalogueJobs.
 */
package com.solsaren.needspeed;

public class CatalogueTest extends com.ralvilin.jobs.CatalogueJobs {
}
