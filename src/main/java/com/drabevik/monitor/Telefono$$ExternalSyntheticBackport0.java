/*
 * Declares an empty final class in this package, with no fields, constructors or methods.
 */
package com.drabevik.monitor;

public final class Telefono$$ExternalSyntheticBackport0
{
}
