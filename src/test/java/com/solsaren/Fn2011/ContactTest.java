/*
 * Runs the tests inherited from ContactJobs as a Fn2011 class.
 */
package com.solsaren.Fn2011;

public class ContactTest extends com.ralvilin.jobs.ContactJobs {
}
