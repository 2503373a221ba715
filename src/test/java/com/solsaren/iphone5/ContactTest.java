/*
 * An empty subclass that takes its whole body from ContactJobs.
 */
package com.solsaren.iphone5;

public class ContactTest extends com.ralvilin.jobs.ContactJobs {
}
