/*
 * Runs the tests inherited from ContactJobs as a FnySMS class.
 */
package com.solsaren.FnySMS;

public class ContactTest extends com.ralvilin.jobs.ContactJobs {
}
