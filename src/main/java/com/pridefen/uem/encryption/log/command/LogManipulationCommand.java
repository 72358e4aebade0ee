/*
 * Two-step command interface with separate prepare and execute steps.
 */
package com.pridefen.uem.encryption.log.command;

public interface LogManipulationCommand {

    void prepare();

    void execute();

}
