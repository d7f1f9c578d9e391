/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.renrolio.inoutstock.core.scale;

public final class BluetoothScaleManager$1$$ExternalSyntheticBackportWithForwarding0
{

}
