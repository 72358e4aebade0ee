/*
 * Declares a public class that has no fields, constructors or methods.
 */
package com.pridefen.uem.encryption.analytics;

public class AnalyticsWrapper {
}
