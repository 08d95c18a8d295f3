/*
 * Outcome codes carried by GitResult and GitDiffResult.
 */
package dorberix.anoclite.service;

public enum GitStatus {
    Ok,
    Error,
    HeadNotFound,
    InvalidCredentials,
    NoConnection,
    Conflict,
    AlreadyExists,
    AndroidVersion
}
