package com.pridefen.uem.encryption.log;

/**
 * Declares no members, so instances carry no state or behaviour.
 */
public class ESLogger {
}
