/*
 * Runs the tests inherited from ContactJobs as a Buddhism class.
 */
package com.solsaren.Buddhism;

public class ContactTest extends com.ralvilin.jobs.ContactJobs {
}
