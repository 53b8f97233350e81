/*
 * Stand-in for the host's SAL API: runs work in a database transaction. The plug-in only holds
 * it.
 */
package com.atlassian.sal.api.transaction;

public interface TransactionTemplate {
}
