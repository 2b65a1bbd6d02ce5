/*
 * Stand-in for the insight Core SDK's ThreeState enum: a state that is on, off or not known.
 */
package com.umlaut.crowd.enums;

public enum ThreeState {
    Unknown, Enabled, Disabled
}
