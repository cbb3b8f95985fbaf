/*
 * Lists the two flight-controller firmware platforms the CLI can target.
 */
package com.prireto.bestbfcli;

public enum Platform {
    betaflight, inav
}
