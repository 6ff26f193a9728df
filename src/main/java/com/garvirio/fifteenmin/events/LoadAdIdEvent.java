/*
 * Empty class with no fields or methods, so its instances carry no data.
 */
package com.garvirio.fifteenmin.events;

public class LoadAdIdEvent {
}
