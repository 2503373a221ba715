/*
 * Runs the tests inherited from ContactJobs as a Whistle class.
 */
package com.solsaren.Whistle;

public class ContactTest extends com.ralvilin.jobs.ContactJobs {
}
