/*
 * One constant, MultiList; name() gives its text.
 */
package app.ftp.plan;

public enum MultiKeys {
    MultiList
}
