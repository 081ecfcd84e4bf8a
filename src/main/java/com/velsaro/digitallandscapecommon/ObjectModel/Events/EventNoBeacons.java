/*
 * Declares an empty class with no fields or methods, so an instance carries only its type.
 */
package com.velsaro.digitallandscapecommon.ObjectModel.Events;

public class EventNoBeacons {
}
