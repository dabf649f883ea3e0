/*
 * Public class with no fields or methods, so it carries no behavior.
 */
package com.sellerio.lib.flavor.voip.call;

public class CallListener {
}
