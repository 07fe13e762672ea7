/*
 * Two constants, traceopen and udptest; name() gives each one's text.
 */
package app.ftp.plan;

public enum FunctionKey {
    traceopen, udptest
}
