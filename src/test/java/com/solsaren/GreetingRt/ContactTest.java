/*
 * Runs the tests inherited from ContactJobs as a GreetingRt class.
 */
package com.solsaren.GreetingRt;

public class ContactTest extends com.ralvilin.jobs.ContactJobs {
}
