/*
 * Checked exception with only the default constructor, so no message.
 */
package net.elnolor.replica.services;

public class IssueManagerServiceException extends Exception {
}
