/*
 * Runs the tests inherited from ContactJobs as a MyFvr class.
 */
package com.solsaren.MyFvr;

public class ContactTest extends com.ralvilin.jobs.ContactJobs {
}
