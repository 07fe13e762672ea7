/*
 * One constant, powerfunction; name() gives its text.
 */
package app.ftp.plan;

public enum PowerFunctionKey {
    powerfunction
}
