/*
 * An empty abstract class with no fields, methods or constructors.
 */
package com.norrevik.fabipda.activities;

public abstract class AbstractPlaceholder {
}
