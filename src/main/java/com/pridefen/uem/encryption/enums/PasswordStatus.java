/*
 * Three progress states, None, Running and Finish, in that order.
 */
package com.pridefen.uem.encryption.enums;

public enum PasswordStatus {
    None,
    Running,
    Finish;
}
