/*
 * Declares an abstract class with no members or behaviour.
 */
package com.norrevik.fabipda.fragment.dialog;

public abstract class EmptyDialogBase
{
}
