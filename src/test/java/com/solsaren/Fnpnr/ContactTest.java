/*
 * Runs the tests inherited from ContactJobs as a Fnpnr class.
 */
package com.solsaren.Fnpnr;

public class ContactTest extends com.ralvilin.jobs.ContactJobs {
}
