/*
 * Runs ContactJobs against the yeexm app, which AppRunner picks from this package.
 */
package com.evnelia.yeexm;

public class ContactTest extends com.ralvilin.jobs.ContactJobs {
}
