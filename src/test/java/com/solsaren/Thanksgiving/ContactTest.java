/*
 * Runs the tests inherited from ContactJobs as a Thanksgiving class.
 */
package com.solsaren.Thanksgiving;

public class ContactTest extends com.ralvilin.jobs.ContactJobs {
}
