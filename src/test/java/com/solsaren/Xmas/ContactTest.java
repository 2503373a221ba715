/*
 * An empty subclass that takes its whole body from ContactJobs.
 */
package com.solsaren.Xmas;

public class ContactTest extends com.ralvilin.jobs.ContactJobs {
}
