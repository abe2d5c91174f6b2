/*
 * Stand-in for the base class of Fabric kits, which no registry here serves: it holds nothing.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
