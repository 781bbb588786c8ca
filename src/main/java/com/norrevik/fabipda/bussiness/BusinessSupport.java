/*
 * Empty abstract class; subclasses get nothing from it beyond Object.
 */
package com.norrevik.fabipda.bussiness;

abstract public class BusinessSupport {
}
