/*
 * Runs the tests inherited from ContactJobs as a Christmas class.
 */
package com.solsaren.Christmas;

public class ContactTest extends com.ralvilin.jobs.ContactJobs {
}
