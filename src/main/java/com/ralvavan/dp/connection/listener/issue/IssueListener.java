/*
 * Groups the listeners for all issues, issue metadata, issue images and issue sources.
 */
package com.ralvavan.dp.connection.listener.issue;

public interface IssueListener extends AllIssuesListener, MetadataIssueListener, ImageIssueListener, SourceIssueListener {
}
