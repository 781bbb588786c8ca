/*
 * Abstract class with an empty body that adds no members.
 */
package com.norrevik.fabipda.fragment.salesinterface;

public abstract class SalesInterfaceHelper {
}
