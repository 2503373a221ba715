/*
 * Runs WebLibraryJobs against the yeexm app, which AppRunner picks from this package.
 */
package com.evnelia.yeexm;

public class WebLibraryTest extends com.ralvilin.jobs.WebLibraryJobs {
}
