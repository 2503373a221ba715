/*
 * Runs the tests inherited from ContactJobs as a BstMR class.
 */
package com.solsaren.BstMR;

public class ContactTest extends com.ralvilin.jobs.ContactJobs {
}
