/*
 * Joins WorkUnit's lifecycle and TaskExecutor's scheduling into one type, adding nothing.
 */
package org.melleno.quickrun.exec;

public interface ExecutionUnit extends WorkUnit, TaskExecutor {

}
