/*
 * Runs the tests inherited from ContactJobs as a MstPR class.
 */
package com.solsaren.MstPR;

public class ContactTest extends com.ralvilin.jobs.ContactJobs {
}
