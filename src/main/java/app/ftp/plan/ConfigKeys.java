/*
 * Ten keys in declaration order, so Address is ordinal 0 and TestTimes 9.
 */
package app.ftp.plan;

public enum ConfigKeys {
    Address, MaxValue, TaskEnable, TaskInterval, TaskName, TaskType, TestContent, TestPlans, TestTasks, TestTimes
}
